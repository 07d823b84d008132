/*
 * Represents one report with its description, environment, logs and optional image, stored as JSON
 * in a file and sent through an upload pipeline. As a JobAssigner, it picks the next job from its
 * type, status and image: an image upload first when one is needed, then creation. jobStart,
 * jobDone and jobFailed update the status and rewrite the file, and a successful creation deletes
 * the files. assemble caches the JSON string and rebuilds it only while the issue or its image is
 * marked dirty.
 */
package io.bugtags.platform.harvest;

import android.text.TextUtils;

import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.boost.KLog;
import io.bugtags.platform.biz.Consts;
import io.bugtags.platform.issue.pipeline.IssueCreateJob;
import io.bugtags.platform.issue.pipeline.IssueImageUploadJob;
import io.bugtags.platform.issue.pipeline.Job;
import io.bugtags.platform.issue.pipeline.JobAssigner;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

public class Issue implements JsonStream.Streamable, JsonStream.Deserializable, JsonStream.Modifiable, JobAssigner {

    public static final int ISSUE_TYPE_SINGLE = 1;
    public static final int ISSUE_TYPE_TRACK = 2;
    public static final int ISSUE_TYPE_CRASH = 3;
    public static final int ISSUE_TYPE_FEEDBACK = 4;

    public static final int ISSUE_STATUS_PENDING = 0;
    public static final int ISSUE_STATUS_PROGRESS = 1;
    public static final int ISSUE_STATUS_ERROR = 2;
    public static final int ISSUE_STATUS_SENT = 3;

    /**
     * 用于在缓存中存储文件路径
     */
    private static final String X_CLIENT_ISSUE_STORE_FILE = "x-client-issue-store-file";
    /**
     * Key under which the upload status is kept in the stored JSON, next to the store file path.
     */
    private static final String X_CLIENT_ISSUE_STATUS = "x-client-issue-upload-status";

    private String mUuid;
    private String mDes = "";
    private int mType;
    private int mSubType;
    private Environment mEnvironment;
    private Log mLog;
    private Image mImage;
    private String mSdkVersion;
    private String mFilePath = "";
    private int mStatus;
    private boolean mIsDirty;
    /**
     * The last JSON text built by assemble, reused until the issue or its image becomes dirty.
     */
    private String mCachedAssembled;

    public Issue setDes(String des) {
        this.mDes = des;
        return this;
    }

    public Issue setUuid(String uuid) {
        this.mUuid = uuid;
        return this;
    }

    public Issue setType(int type) {
        this.mType = type;
        return this;
    }

    public Issue setSubType(int subType) {
        this.mSubType = subType;
        return this;
    }

    public Issue setSdkVersion(String sdkVersion) {
        this.mSdkVersion = sdkVersion;
        return this;
    }

    public int getType() {
        return mType;
    }

    public Issue setEnv(Environment env) {
        this.mEnvironment = env;
        return this;
    }

    public Issue setLog(Log log) {
        this.mLog = log;
        return this;
    }

    public Log getLog() {
        return mLog;
    }

    public void setImage(Image image) {
        this.mImage = image;
    }

    public Image getImage() {
        return mImage;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    /**
     * Only a real change marks the issue dirty, so setting the same status again keeps the cached
     * JSON valid.
     */
    public void setStatus(int status) {
        if (status != this.mStatus) {
            this.markDirty(true);
        }
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void toStream(JsonStream writer) throws IOException {
        writer.beginObject();
        writer.name("env").value(mEnvironment);
        writer.name("uuid").value(mUuid);
        writer.name("type").value(mType);
        writer.name("sub_type").value(mSubType);
        writer.name("des").value(mDes);
        writer.name("sdk_version").value(mSdkVersion);
        // Log and image are written only when present; parse treats an "image" object with no
        // entries as no image.
        if (mLog != null)
            writer.name("log").value(mLog);
        if (mImage != null)
            writer.name("image").value(mImage);
        // The file path and status are written into the stored JSON, so an issue read back from
        // disk keeps both.
        writer.name(X_CLIENT_ISSUE_STORE_FILE).value(mFilePath);
        writer.name(X_CLIENT_ISSUE_STATUS).value(mStatus);
        writer.endObject();
    }

    @Override
    public void parse(JsonData jsonData) {
        if (jsonData != null) {
            mDes = jsonData.optString("des");
            mUuid = jsonData.optString("uuid");
            mType = jsonData.optInt("type");
            mSubType = jsonData.optInt("sub_type");
            mSdkVersion = jsonData.optString("sdk_version");
            // Environment and Log are created fresh on every parse, whatever the JSON holds for
            // them.
            mEnvironment = new Environment();
            mEnvironment.parse(jsonData.optJson("env"));
            mLog = new Log();
            mLog.parse(jsonData.optJson("log"));
            if (jsonData.optJson("image").length() > 0) {
                mImage = new Image();
                mImage.parse(jsonData.optJson("image"));
            } else {
                mImage = null;
            }
            mFilePath = jsonData.optString(X_CLIENT_ISSUE_STORE_FILE);
            mStatus = jsonData.optInt(X_CLIENT_ISSUE_STATUS);
        }
    }

    /**
     * The path is set first, so a later serialize or remove targets the same file. A read error is
     * printed and leaves content empty, and whenever the parsed JSON has no entries a
     * RuntimeException is thrown instead of returning a blank issue.
     */
    public Issue deserialize(File issueFile) {
        mFilePath = issueFile.getAbsolutePath();
        KLog.i("deserialize:", mFilePath);
        String content = "";
        try {
            content = IoUtils.readFile(mFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        JsonData issueJson = JsonData.create(content);
        if (issueJson.length() == 0) {
            throw new RuntimeException("deserialize error");
        }
        parse(issueJson);
        return this;
    }

    /**
     * Write failures are only printed, so the file on disk can lag behind the issue in memory.
     */
    public void serialize() {
        String issueJsonStr = assemble();
        try {
            IoUtils.writeFile(issueJsonStr, mFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The image file is deleted first, then the issue file; with a null issue path only the image
     * file goes. Delete results are ignored.
     */
    public void remove() {
        if (mImage != null) {
            String imgFp = mImage.getFilePath();
            if (!TextUtils.isEmpty(imgFp)) {
                KLog.i(" Deleting issue image file: file path: ", imgFp);
                File file = new File(imgFp);
                file.delete();
            }
        }
        if (mFilePath == null) {
            KLog.e(" Error deleting issue file: file path == null");
            return;
        }
        KLog.i(" Deleting issue file: file path: ", mFilePath);
        File file = new File(mFilePath);
        file.delete();
    }

    /**
     * The dirty flags are not reset here, so every call rebuilds while the issue or its image
     * stays dirty. If streaming throws, the cache becomes "" and that empty string is returned
     * until the next rebuild.
     */
    public String assemble() {
        KLog.v("Try assemble, status: ", mStatus);
        KLog.v("Try assemble, exist cache: ", mCachedAssembled);
        if (mCachedAssembled == null || isDirty()) {
            StringWriter sw = new StringWriter();
            JsonStream writer = new JsonStream(sw);
            try {
                writer.value(this);
                writer.close();
                mCachedAssembled = sw.toString();
            } catch (Exception e) {
                e.printStackTrace();
                mCachedAssembled = "";
            }
        }
        return mCachedAssembled;
    }

    /**
     * Example: a crash issue (type 3) with pending status and an image whose url is empty gets an
     * IssueImageUploadJob. Once the url is set, it gets an IssueCreateJob. A sent or error status
     * gives null for every type. Other types, such as feedback (4), never get an image upload job.
     */
    @Override
    public Job nextJob() {
        KLog.v("In nextJob status: ", mStatus, " mType :", mType);
        if (mType == Issue.ISSUE_TYPE_SINGLE ||
                mType == Issue.ISSUE_TYPE_CRASH) {
            if (mStatus != Issue.ISSUE_STATUS_SENT &&
                    mStatus != Issue.ISSUE_STATUS_ERROR) {
                if (mImage != null && mImage.needUpload()) {
                    return new IssueImageUploadJob(this, mImage);
                } else {
                    return new IssueCreateJob(this);
                }
            }
        } else {
            if (mStatus == Issue.ISSUE_STATUS_SENT ||
                    mStatus == Issue.ISSUE_STATUS_ERROR) {
                return null;
            } else {
                return new IssueCreateJob(this);
            }
        }
        return null;
    }

    @Override
    public void jobStart(Job job) {
        // Only these two job types move the issue to progress and save it, so the stored file
        // shows that an upload is under way.
        if (job instanceof IssueImageUploadJob
                || job instanceof IssueCreateJob) {
            // change status
            setStatus(ISSUE_STATUS_PROGRESS);
            serialize();
        }
    }

    @Override
    public void jobDone(Job job) {
        KLog.v("In jobDone, job ", job);
        if (job instanceof IssueImageUploadJob) {
            IssueImageUploadJob imgJob = (IssueImageUploadJob) job;
            Image image = imgJob.getImage();
            // With the url set, needUpload() turns false, so the next nextJob() returns an
            // IssueCreateJob. The issue is marked dirty so the url reaches the cached JSON;
            // clearing the image's flag only stops it from forcing later rebuilds.
            image.setUrl(imgJob.getUrl());
            image.markDirty(false);
            markDirty(true);
            serialize();
        } else if (job instanceof IssueCreateJob) {
            // After a successful creation the status becomes sent and both files are deleted; from
            // then on nextJob returns null.
            setStatus(ISSUE_STATUS_SENT);
            remove();
        }
    }

    @Override
    public void jobFailed(Job job) {
        // Any failed job sets the error status, so nextJob returns null afterwards. When an image
        // upload reports that the image does not exist, the image is dropped so the saved issue no
        // longer refers to it.
        setStatus(ISSUE_STATUS_ERROR);
        if (job instanceof IssueImageUploadJob) {
            IssueImageUploadJob imgJob = (IssueImageUploadJob) job;
            if (Consts.ERROR_IMAGE_UPLOAD_NOT_EXIST == imgJob.getErrorCode()) {
                KLog.w("remove image file because it not exist");
                setImage(null);
            }
        }
        serialize();
    }

    @Override
    public boolean isDirty() {
        // The image's own flag counts as well, so an edited image makes assemble rebuild even when
        // the issue's flag is clear.
        if (mImage != null && mImage.isDirty()) {
            return true;
        }
        return mIsDirty;
    }

    @Override
    public void markDirty(boolean isDirty) {
        this.mIsDirty = isDirty;
    }
}
