/*
 * Runnable that, when run, calls the static BackupManager.deleteById with the boxed id bound at
 * creation.
 */
package com.si.pillbox.callback;

final class ForwardDeleteRunnable implements Runnable {
    private final Long id;
    private ForwardDeleteRunnable(Long id) {
        this.id = id;
    }
    public static Runnable create(Long id) {
        return new ForwardDeleteRunnable(id);
    }
    @Override
    public void run() { BackupManager.deleteById(id); }
}
