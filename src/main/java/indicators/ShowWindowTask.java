package indicators;

/**
 * Runnable that makes the owner's scan panel visible.
 */
class ShowWindowTask implements Runnable {
   final CommandHandler owner;

   ShowWindowTask(CommandHandler owner) { this.owner = owner; }

   public void run() {
      // The panel is read from the owner when the task runs, not when it is created.
      owner.scanPanel.setVisible(true);
   }
}
