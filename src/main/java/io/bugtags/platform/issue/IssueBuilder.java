/*
 * Turns feedback text, caught exceptions and uncaught crashes into Issue records and hands them
 * on. buildOne gives each issue a fresh id, its type, the SDK version, the Environment after a new
 * capture, a Log filled by the optional ILogAssembler and a unique file path under rootDir; the
 * crash paths then attach a CrashLog and a ThreadLog. sendFresh stores the issue and passes it to
 * the JobSender when the agent allows sending, or otherwise stores it with error status. Feedback,
 * caught exceptions and onSingle do their work through Async.run, while onExceptionRaised runs on
 * the calling thread.
 */
package io.bugtags.platform.issue;

import android.os.Looper;

import io.bugtags.boost.Async;
import io.bugtags.boost.CommonListener;
import io.bugtags.boost.KLog;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.harvest.Environment;
import io.bugtags.platform.harvest.Image;
import io.bugtags.platform.harvest.Issue;
import io.bugtags.platform.harvest.Log;
import io.bugtags.platform.harvest.log.CrashLog;
import io.bugtags.platform.harvest.log.ILogAssembler;
import io.bugtags.platform.harvest.log.ThreadLog;
import io.bugtags.platform.issue.pipeline.JobSender;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * Description: Create Issue
 */

public class IssueBuilder implements ExceptionConsumer {
    /**
     * Directory under which findDest places each issue file.
     */
    private String rootDir;

    private PlatformConfiguration platformConfiguration;
    private Environment environment;

    private OnIssueCreateListener onIssueCreateListener;

    public void setOnIssueCreateListener(OnIssueCreateListener onIssueCreateListener) {
        this.onIssueCreateListener = onIssueCreateListener;
    }

    private ExceptionAppendixHandler mExceptionAppendixHandler;

    public void setExceptionAppendixHandler(ExceptionAppendixHandler exceptionAppendixHandler) {
        mExceptionAppendixHandler = exceptionAppendixHandler;
    }


    private ILogAssembler logAssembler;

    public void setLogAssembler(ILogAssembler logAssembler) {
        this.logAssembler = logAssembler;
    }

    private JobSender jobSender;

    public void setJobSender(JobSender jobSender) {
        this.jobSender = jobSender;
    }

    /**
     * The issue file path is rootDir, a slash, then System.currentTimeMillis() and a random UUID, so
     * issues built in the same millisecond get files of their own.
     */
    private String findDest() {
        // For example, a rootDir of /r at 42 ms gives /r/42_ followed by a random UUID.
        return String.format(Locale.getDefault(), "%s/%d_%s", rootDir, System.currentTimeMillis(), UUID.randomUUID());
    }

    public IssueBuilder(PlatformConfiguration platformConfiguration, Environment environment, String rootDir) {
        this.platformConfiguration = platformConfiguration;
        this.environment = environment;
        this.rootDir = rootDir;
    }


    /**
     * Sends an issue that was built elsewhere, unchanged, through sendFresh inside Async.run.
     */
    public void onSingle(final Issue issue) {
        Async.run(new Runnable() {
            @Override
            public void run() {
                sendFresh(issue);
            }
        });
    }

    /**
     * Builds an issue of the given type without sending it; the listener, if not null, is called
     * with this builder and the new issue.
     */
    public void buildOneAsync(final int type, final CommonListener commonListener) {
        Async.run(new Runnable() {
            @Override
            public void run() {
                Issue issue = buildOne(type);
                KLog.v("build issue async succeed:", issue);
                if (commonListener != null) {
                    commonListener.commonTrigger(IssueBuilder.this, issue);
                }
            }
        });
    }

    /**
     * Feedback
     * @param content not null
     */
    public void onFeedback(final String content) {
        // A null text is logged and dropped, and no issue is built.
        if (content == null) {
            KLog.e("Feedback content should not be null!");
            return;
        }
        Async.run(new Runnable() {
            @Override
            public void run() {
                Issue issue = buildOne(Issue.ISSUE_TYPE_FEEDBACK);
                issue.setDes(content);
                sendFresh(issue);
            }
        });
    }
    public void onException(final Throwable e) {

        if (e == null) {
            KLog.e("Exception content should not be null!");
            return;
        }

        // The thread ids are read here, before Async.run, so they describe the thread that called
        // onException even if the task runs elsewhere; mainThreadId stays 0 when there is no main
        // looper.
        final long currentThreadId = Thread.currentThread().getId();
        long mainThreadId = 0;
        if (Looper.getMainLooper() != null) {
            mainThreadId = Looper.getMainLooper().getThread().getId();
        }
        final long finalMainThreadId = mainThreadId;

        Async.run(new Runnable() {
            @Override
            public void run() {
                // Failures while building or sending are printed and swallowed, so they end inside
                // the task.
                try {
                    Issue issue = buildOne(Issue.ISSUE_TYPE_CRASH);
                    issue.setSubType(CrashLog.SUB_TYPE_CAUGHT);

                    //log
                    issue.getLog().setCrashLog(new CrashLog(e, currentThreadId, finalMainThreadId));
                    //thread info
                    issue.getLog().setThreadLog(new ThreadLog().build(currentThreadId, e));
                    sendFresh(issue);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onExceptionRaised(final Thread t, final Throwable e) {
        // Unlike the other entry points this does not use Async.run, and it swallows its own
        // exceptions, so a caller looping over consumers is not interrupted.
        try {

            final long currentThreadId = Thread.currentThread().getId();
            long mainThreadId = 0;
            if (Looper.getMainLooper() != null) {
                mainThreadId = Looper.getMainLooper().getThread().getId();
            }

            final Issue issue = buildOne(Issue.ISSUE_TYPE_CRASH);
            KLog.v("mExceptionAppendixHandler:", mExceptionAppendixHandler);

            // With crash screenshots enabled and a handler set, the crash and thread logs are
            // attached only inside the screenshot callback, so the issue is finished whenever that
            // callback runs; the issue, ids and throwable are final for that reason.
            if (platformConfiguration.isCrashWithScreenshot() && mExceptionAppendixHandler != null) {
                final long finalMainThreadId = mainThreadId;
                mExceptionAppendixHandler.prepareExceptionAppendix(new ScreenShooter.OnScreenCapListener() {
                    @Override
                    public void onScreenCapReady(String filePath) {

                        KLog.i("filePath:", filePath);

                        // An image is attached only for a non-null path to a file that exists;
                        // otherwise the crash goes through sendFresh like one without a
                        // screenshot.
                        boolean hasFile = false;
                        if (filePath != null) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                Image image = new Image();
                                image.setFilePath(filePath);
                                issue.setImage(image);
                                hasFile = true;
                            }
                        }
                        //Log
                        issue.getLog().setCrashLog(new CrashLog(e, currentThreadId, finalMainThreadId));

                        issue.getLog().setThreadLog(new ThreadLog().build(currentThreadId, e));

                        // With an image, serialize is called directly, which skips both the
                        // isOkToSend check and the JobSender.
                        if (hasFile) {
                            //待图片完成后由uploader发送
                            issue.serialize();
                        } else {
                            sendFresh(issue);
                        }
                    }
                });
            } else {
                // Without a screenshot the logs are attached at once and sending happens on this
                // thread.
                issue.getLog().setCrashLog(new CrashLog(e, currentThreadId, mainThreadId));
                issue.getLog().setThreadLog(new ThreadLog().build(currentThreadId, e));
                sendFresh(issue);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    private Issue buildOne(int type) {
        // Listener failures are printed and ignored so that an issue is still built.
        try {
            KLog.v("pid:" + Thread.currentThread(), onIssueCreateListener);
            if (onIssueCreateListener != null) {
                onIssueCreateListener.onIssueCreate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Issue issue = new Issue();
        issue.setUuid(getUuid());
        issue.setType(type);

        issue.setSdkVersion(SdkConfig.getSdkVersion());

        //environment
        environment.captureState(platformConfiguration.getContext());
        issue.setEnv(environment);

        //log
        Log log = new Log();
        // Without an assembler the issue carries the Log just as new Log() left it.
        if (logAssembler != null) {
            logAssembler.assembleLog(log);
        }
        issue.setLog(log);
        issue.setFilePath(findDest());

        return issue;
    }

    /**
     * Ids read as android_ followed by the 36-character UUID string.
     */
    private String getUuid() {
        return String.format("%s_%s", "android", UUID.randomUUID().toString());
    }

    private void sendFresh(Issue issue) {
        try {
            // If the agent allows sending, the issue is stored first and then queued with the
            // JobSender; a null jobSender leaves it only stored.
            if (AgentImpl.getImpl().isOkToSend()) {
                issue.serialize();
                if (jobSender != null) {
                    jobSender.send(issue);
                }
            } else {
                KLog.i("Bugtags", " reachability not qualified to send!");
                // Stored with error status, the issue is what IssueStore.resendError looks for
                // later.
                issue.setStatus(Issue.ISSUE_STATUS_ERROR);
                issue.serialize();

            }
        } catch (Exception ex) {
            // Any exception while storing or queuing makes the issue remove itself.
            issue.remove();
            ex.printStackTrace();
        }
    }

    /**
     * Called at the start of every buildOne, before the issue exists.
     */
    public interface OnIssueCreateListener {
        void onIssueCreate();
    }

}
