/*
 * Runnable that resets the command handler's window when run.
 */
package indicators;

class RefreshTask implements Runnable {
    final CommandHandler handler;
    
    RefreshTask(CommandHandler handler) {
        this.handler = handler;
    }
    
    public void run() {
        handler.window.reset();
    }
}
