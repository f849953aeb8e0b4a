package sgt.utils.filehelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sgt.o8app.ui.common.FileUploadTask;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import upload.UploadResponseParser;

/**
 * Readies a file for upload on a background thread: a copy named by the key (keeping the
 * extension) beside the original, then hands it to the next task's upload to the member's upload
 * address. A file that can't be copied fails the next task.
 */
public class FileProcessTask {
    private String key = null;
    private FileUploadTask nextTask = null;

    public void setKey(String key) {
        this.key = key;
    }

    public void setNextTask(FileUploadTask nextTask) {
        this.nextTask = nextTask;
    }

    public void execute(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File source = new File(path);
                String name = source.getName();
                int dot = name.lastIndexOf('.');
                File target = new File(source.getParentFile(), key + (dot < 0 ? "" : name.substring(dot)));
                try {
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException | RuntimeException e) {
                    nextTask.onError(e.toString());
                    return;
                }
                FileUploader uploader = new FileUploader();
                uploader.setServerUrl(UploadResponseParser.getUploadUrl(ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_TYPE)));
                uploader.setCallback(nextTask);
                uploader.execute(target.getPath());
            }
        }, "file_process").start();
    }
}
