/*
 * Deletes one file on a background thread: it waits 500 ms, then calls delete repeatedly while the
 * file still exists, logging and giving up after 100 attempts.
 */
package bap.plugins.upload.utils.duration;

import bap.core.logger.LoggerBox;

import java.io.File;

/**
 * 用于删除临时文件的线程类
 */
class UploadTempThread extends Thread {

    private File file;    // 要删除的文件

    public UploadTempThread(String filePath) {
        this.file = new File(filePath);
    }

    @Override
    public void run() {
        try {
            sleep(500);
        } catch (InterruptedException e) {
            LoggerBox.EXCEPTION_LOGGER.record("UploadTempThread 执行sleep出现异常!", e);
            // Restores the interrupt flag; the deletion loop still runs afterwards.
            Thread.currentThread().interrupt();
        }
        int index = 0;
        while (file.exists()) {
            file.delete();
            index++;
            if (index== 100) {
                LoggerBox.EXCEPTION_LOGGER.record("UploadTemp File 执行删除100次之后仍未删除掉临时文件(" + file.getName() + ")!");
                return;
            }
        }
    }
}
