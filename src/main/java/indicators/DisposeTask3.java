/*
 * Runnable that disposes the owner's help dialog, if one is open, and then clears the owner's
 * reference to it.
 */
package indicators;

class DisposeTask3 implements Runnable {
  final CommandHandler owner;

  DisposeTask3(CommandHandler owner) {
    this.owner = owner;
  }

  public void run() {
    if (this.owner.helpDialog != null) {
      this.owner.helpDialog.dispose();
      this.owner.helpDialog = null;
    }

  }
}
