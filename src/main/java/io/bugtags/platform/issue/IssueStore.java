/*
 * Manages issue files left on disk under one directory: deleting them all, resending all of them,
 * or resending only those with error status. The constructor creates the directory and sets
 * rootDir to null when it still does not exist, and each public method then logs and returns at
 * once. The file work runs through Async.run; each file is read into a fresh Issue, set back to
 * pending, cleared of an image whose file is gone, and handed to the JobSender.
 */
package io.bugtags.platform.issue;

import android.text.TextUtils;

import io.bugtags.boost.Async;
import io.bugtags.boost.KLog;
import io.bugtags.platform.harvest.Image;
import io.bugtags.platform.harvest.Issue;
import io.bugtags.platform.issue.pipeline.JobSender;

import java.io.File;

/**
 * Description: 未发送的Issue缓冲区
 * 对存储于磁盘中的Issue进行管理，包括重新发送 移除 等
 */

public class IssueStore {
    /**
     * Null once directory creation failed; every public method checks this first.
     */
    private String rootDir;

    private JobSender jobSender;

    public void setJobSender(JobSender jobSender) {
        this.jobSender = jobSender;
    }

    public IssueStore( String rootDir) {
        this.rootDir = rootDir;

        File file = new File(this.rootDir);
        // mkdirs also returns false for a directory that already exists, so success is judged by
        // exists() instead of its result.
        file.mkdirs();
        if (!file.exists()) {
            KLog.w("Prepare issue storage failed");
            this.rootDir = null;
        }
    }

    public void clearAll() {
        if (rootDir == null) {
            KLog.w("Issue storage resendAll failed, dir == null");
            return;
        }
        KLog.d("clearAll:");
        Async.run(new Runnable() {
            @Override
            public void run() {
                File issueDir = new File(rootDir);
                if (issueDir.exists() && issueDir.isDirectory()) {
                    // listFiles returns null on an I/O error or for a non-directory; null and
                    // empty both mean there is nothing to delete, and delete results are not
                    // checked.
                    File[] issueFiles = issueDir.listFiles();
                    if (issueFiles != null && issueFiles.length > 0) {
                        for (File issueFile : issueFiles) {
                            issueFile.delete();
                        }
                    }
                } else {
                    KLog.w("issue dir not exist!");
                }

            }
        });

    }


    public void resendAll() {
        if (rootDir == null) {
            KLog.e("Issue storage resendAll failed, dir == null");
            return;
        }
        KLog.i("resendAll:");
        Async.run(new Runnable() {
            @Override
            public void run() {
                File issueDir = new File(rootDir);
                if (issueDir.exists() && issueDir.isDirectory()) {
                    File[] issueFiles = issueDir.listFiles();
                    if (issueFiles != null && issueFiles.length > 0) {
                        for (File issueFile : issueFiles) {
                            // A new Issue per file keeps one bad file from carrying state into the
                            // next.
                            Issue issue = new Issue();
                            try {
                                issue.deserialize(issueFile);
                                // Every stored issue is resent, whatever status it had, after
                                // being reset to pending.
                                issue.setStatus(Issue.ISSUE_STATUS_PENDING);
                                KLog.i("send legacy:", issue);
                                validateImage(issue);
                                if (jobSender != null) {
                                    jobSender.send(issue);
                                }

                            } catch (Exception ex) {
                                // A file that fails to read or send gets issue.remove() on the
                                // partly read issue, and the loop goes on with the next file.
                                ex.printStackTrace();
                                //删除错误文件
                                KLog.e("error detected, delete issue in file:", issueFile);
                                issue.remove();
                            }

                        }
                    }
                } else {
                    KLog.e("issue dir not exist!");
                }
            }
        });

    }

    /**
     * Drops the image only when it names a path and no file exists there; a null image or an empty
     * path is left as it is.
     */
    private void validateImage(Issue issue) {
        Image image = issue.getImage();
        if (image != null) {
            String imageFp = image.getFilePath();
            if (!TextUtils.isEmpty(imageFp)) {
                File imageF = new File(imageFp);
                if (!imageF.exists()) {
                    KLog.v("remove image from issue");
                    //屏幕图片被清除 此异常报告中图片移除
                    issue.setImage(null);
                }
            }
        }
    }

    public void resendError() {
        if (rootDir == null) {
            KLog.e("Issue storage resendAll failed, dir == null");
            return;
        }
        KLog.i("try resend:");
        Async.run(new Runnable() {
            @Override
            public void run() {
                File issueDir = new File(rootDir);
                if (issueDir.exists() && issueDir.isDirectory()) {
                    File[] issueFiles = issueDir.listFiles();
                    if (issueFiles != null && issueFiles.length > 0) {
                        for (File issueFile : issueFiles) {
                            Issue issue = new Issue();
                            try {
                                issue.deserialize(issueFile);
                                KLog.i("status:", issue.getStatus());
                                // Only issues with error status are resent; others stay on disk
                                // untouched.
                                if (issue.getStatus() == Issue.ISSUE_STATUS_ERROR) {
                                    issue.setStatus(Issue.ISSUE_STATUS_PENDING);
                                    validateImage(issue);
                                    KLog.i("send legacy error:", issue);
                                    if (jobSender != null) {
                                        jobSender.send(issue);
                                    }

                                }

                            } catch (Exception ex) {
                                // As in resendAll, a failing file leads to remove() and the loop
                                // continues.
                                ex.printStackTrace();
                                //删除错误文件
                                KLog.e("error detected, delete issue in file:", issueFile);
                                issue.remove();
                            }

                        }
                    }
                } else {
                    KLog.e("issue dir not exist!");
                }
            }
        });
    }


}
