/*
 * Starts a picture upload and queues the matching chat message. Each method builds a Picture for
 * the given file and id, hands it to the application's upload manager, and runs uploadToTemp and
 * then uploadPhoto. It then sends a type 4 message whose content is the file id, flagged SENDING.
 */
package in.ellaria.im;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.database.Status;
import in.ellaria.network.upload.Picture;
import in.ellaria.utils.Utils;

import java.io.File;
import java.util.Date;

public class ImHelper {

    /**
     * The caption and target go to sendUserMessage, while the file itself is handed to the upload
     * manager.
     */
    public static void sendImage(String captionText, long targetUserID, File imageFile, String fileID, BaseActivity activity) {
        EllariaApplication.getInstance().getPictureUploadManager().getPicture();
        Picture mPicture = new Picture();
        mPicture.setmParentActivity(activity);
        mPicture.setFileID(fileID);
        mPicture.setImagePath(imageFile.getPath());
        mPicture.setDateTaken(new Date());
        EllariaApplication.getInstance().getPictureUploadManager().setPicture(mPicture);
        EllariaApplication.getInstance().getPictureUploadManager().uploadToTemp();
        EllariaApplication.getInstance().getPictureUploadManager().uploadPhoto();
        int flagStatus = 0;

        // SENDING is the only bit set, so the queued message starts in the sending state.
        flagStatus |= Status.SENDING.flag;

        EllariaApplication.getInstance().sendUserMessage(mPicture.getFileID(), 4, true, flagStatus, captionText, targetUserID, false);
    }

    /**
     * Follows the same flow as sendImage, with a fixed caption and target, and first logs the file
     * id, path and date.
     */
    public static void shareImage(File imageFile, String fileID, BaseActivity activity) {
        EllariaApplication.getInstance().getPictureUploadManager().getPicture();
        Picture mPicture = new Picture();
        mPicture.setmParentActivity(activity);
        mPicture.setFileID(fileID);
        mPicture.setImagePath(imageFile.getPath());
        mPicture.setDateTaken(new Date());
        Utils.Log("comicShare", fileID+" "+imageFile.getPath()+" " +mPicture.getDateTaken());
        EllariaApplication.getInstance().getPictureUploadManager().setPicture(mPicture);
        EllariaApplication.getInstance().getPictureUploadManager().uploadToTemp();
        EllariaApplication.getInstance().getPictureUploadManager().uploadPhoto();
        int flagStatus = 0;

        flagStatus |= Status.SENDING.flag;

        // Shared images always go to target 300 with the caption "EllariaCast".
        EllariaApplication.getInstance().sendUserMessage(mPicture.getFileID(), 4, true, flagStatus, "EllariaCast", 300L, false);
    }
}
