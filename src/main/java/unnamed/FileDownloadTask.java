/*
 * Downloads one attachment over HTTPS into a media folder chosen by message type, sending the
 * session credentials in a form-encoded POST body. On success it records the file on the
 * attachment and saves the message to ChatDatabase. Calls run in AsyncTask order: onPreExecute
 * marks the attachment as downloading and puts 0 in the service's transfer-progress map;
 * downloadFile runs in the background; updateProgress writes percentages to that map and
 * broadcasts "attachmentUpdate"; onDownloadComplete removes the entry and broadcasts
 * "attachmentDownloadFinished".
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jivesoftware.smack.XMPPConnection;
import org.linphone.HKBUService;

public class FileDownloadTask extends AsyncTask {
  /**
   * Becomes true once the file is fully copied or was already on disk. The catch uses it so that a
   * finished file is never deleted.
   */
  boolean downloaded;
  MessageItem message;
  ChatWindow chatWindow;
  String localFileName;
  /**
   * Time of the last progress broadcast, used to limit how often broadcasts are sent.
   */
  private long lastUpdateTime = 0;
  boolean thumbnailMode = false;

  public FileDownloadTask(MessageItem message, XMPPConnection connection, ChatWindow chatWindow, boolean thumbnailMode) {
    this.message = message;
    this.chatWindow = chatWindow;
    this.thumbnailMode = thumbnailMode;

    // Images are saved as fileId + ".jpg" and messages where isDownloaded is true as fileId +
    // ".m4a". Everything else keeps the sender's fileName, so fileId abc for an image gives
    // abc.jpg. If the message or its attachment is null, localFileName stays null.
    if (this.message != null && this.message.fileAttachment != null) {
      if (this.message.isImage()) localFileName = this.message.fileAttachment.fileId + ".jpg";
      else {
        if (this.message.isDownloaded()) localFileName = this.message.fileAttachment.fileId + ".m4a";
        else localFileName = this.message.fileAttachment.fileName;
      }
    }
  }

  @Override
  public Object doInBackground(Object[] arg0) {
    return downloadFile();
  }

  @Override
  public void onPostExecute(Object result) {
    onDownloadComplete((Void) result);
  }

  @Override
  protected void onProgressUpdate(Object[] update) {
    updateProgress((Integer[]) update);
  }

  @Override
  public void onPreExecute() {
    message.fileAttachment.downloading = true;
    // Putting 0 here means updateProgress always finds an entry when it unboxes the stored value
    // to compare it with 100.
    HKBUService.getInstance().getTransferProgress()
            .put(message.messageId, 0);
    if(chatWindow!=null) chatWindow.setLoading(false);
  }

  public Void downloadFile(Void... arg0) {
    String downloadServer;
    // Images are fetched from thumbnail.php by fid alone. Other files come from download.php with
    // both fid and the URL-encoded fileName.
    if (message.isImage())
      downloadServer = "https://" + HKBUService.getDefaultServerHost() + "/im/thumbnail.php?fid="
              + TextFormatter.urlEncode(message.fileAttachment.fileId);
    else {
      downloadServer = "https://" + HKBUService.getDefaultServerHost() + "/im/download.php?fid="
              + message.fileAttachment.fileId
              + "&filename="
              + TextFormatter.urlEncode(message.fileAttachment.fileName);
    }
    // the credentials go in the POST body, not in the address
    String credentials = "username="
            + TextFormatter.urlEncode(HKBUService.getInstance().session
            .getUsername()) + "&password="
            + TextFormatter.urlEncode(HKBUService.getInstance().session
            .getPassword());
    downloaded = false;
    // the address holds no password, so it may be logged
    String loggedServer = downloadServer;
    File partFile = null;
    Log.e("XMPPClientFileDownloaddoInBackground", "The downloadServer is "
            + loggedServer);
    try {
      File fileToDownload;
      MediaStorage.getReceivedFilesDir();
      // The folder is chosen in this order: voice when isDownloaded, images for a downloadable
      // image, videos for a video, and otherwise received files. An image that is not downloadable
      // therefore lands in received files.
      File localSaveDir = message.isDownloaded() ? MediaStorage.getVoiceDir() :
              (message.isImage() && message.isDownloadable() ? MediaStorage
                      .getImagesDir() :
                      (message.isVideo()) ? MediaStorage.getVideosDir() : MediaStorage
                              .getReceivedFilesDir());

      fileToDownload = new File(localSaveDir, localFileName);
      // Comparing canonical paths rejects a name such as ../x that resolves outside the save
      // folder. In that case nothing is created and downloaded stays false.
      if (!isWithinDir(localSaveDir, fileToDownload)) {
        Log.e("XMPPClientFileDownloaddoInBackground", "file is outside the save folder");
        return null;
      }
      // An existing file skips the network entirely and is treated as already downloaded below.
      if (!fileToDownload.exists()) {
        fileToDownload.createNewFile();
        // Only a file created by this run is recorded, so the catch never deletes a file that was
        // there before.
        partFile = fileToDownload;
        Log.e("XMPPClientFileDownloaddoInBackground", "file is "
                + fileToDownload);
        URL url;
        url = new URL(downloadServer);
        Log.e("XMPPClientFileDownloaddoInBackground", "url is " + loggedServer);
        HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
        ucon.setConnectTimeout(150000);
        ucon.setReadTimeout(150000);
        Log.e("XMPPClientFileDownloaddoInBackground", "ucon is " + ucon.getClass().getName());
        // Enabling output makes HttpURLConnection send the request as a POST, with the credentials
        // as its body.
        ucon.setDoOutput(true);
        ucon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream body = ucon.getOutputStream();
        body.write(credentials.getBytes("UTF-8"));
        body.close();

        int rescode = ucon.getResponseCode();
        Log.e("XMPPClientFileDownloaddoInBackground", "rescode is " + rescode);
        // Only 404 is handled here. Other error statuses make getInputStream throw, which reaches
        // the catch and removes the empty file.
        if (rescode == 404) {
          fileToDownload.delete();
          return null;
        }
        // This is -1 when the server gives no length, and in that case no progress is published.
        int contLength = ucon.getContentLength();
        Log.e("XMPPClientFileDownloaddoInBackground", "contlength is "
                + contLength);

        DataInputStream is = new DataInputStream(ucon.getInputStream());

        Log.e("XMPPClientFileDownloaddoInBackground", "is is " + is);

        DataOutputStream os = new DataOutputStream(new FileOutputStream(
                fileToDownload));

        Log.e("XMPPClientFileDownloaddoInBackground", "os is " + os);

        // a fixed buffer: the file is copied a piece at a time, whatever its length
        byte[] buffer = new byte[8192];

        int read = 0;
        long totalRead = 0;
        while ((read = is.read(buffer)) != -1) {
          totalRead += read;
          // Progress is published only for files that are neither voice nor image. For example,
          // 8192 bytes read out of 16384 gives 50.
          if (contLength > 0 && !message.isDownloaded() && !message.isImage()) {
            // totalRead is a long, so totalRead * 100 does not overflow for large files.
            int progress = (int) (totalRead * 100 / contLength);

            publishProgress(new Integer[]{progress});
          }

          os.write(buffer, 0, read);
        }
        os.flush();
        os.close();
        is.close();
      }
      downloaded = true;

      if (message.isImage()) {
        message.fileAttachment.localFile = fileToDownload;
        MediaStorage.addToGallery(HKBUService.getInstance(), fileToDownload);
      } else {
        message.fileAttachment.file = fileToDownload;
        // A non-image file whose path contains "UChat Videos" is also added to the gallery.
        if (message.fileAttachment.file.getPath().contains("UChat Videos")) {
          MediaStorage.addToGallery(HKBUService.getInstance(), fileToDownload);
        }
        if (message.isDownloaded()) {
          // For a voice message, subject is replaced with the file's duration text.
          message.subject = MediaStorage.getDurationText(HKBUService.getInstance(), fileToDownload);
        }
      }

      // The message is saved so that the new file reference and subject persist.
      ChatDatabase.getInstance(HKBUService.getInstance()).updateMessage(message);
      Log.e("XMPPClientFileDownloaddoInBackground",
              "Successfully download");
      return null;
    } catch (Throwable t) {
      Log.e("XMPPClientFileDownloaddoInBackground", "Throwable occured", t);
      // a failed transfer leaves no partial file that a later attempt would take as downloaded
      if (partFile != null && !downloaded) partFile.delete();
      return null;
    }
  }

  /**
   * A separator is appended to the base path, so /a/bc/x is not taken as inside /a/b and the
   * folder itself is not taken as inside itself, while /a/b/x is inside.
   */
  private static boolean isWithinDir(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  /**
   * Runs after success and failure alike, and the broadcast carries no message id.
   */
  public void onDownloadComplete(Void result) {
    message.fileAttachment.downloading = false;
    HKBUService.getInstance().getTransferProgress().remove(message.messageId);

    Log.d("downloadStatus", "download finished. broadcasting result");
    Intent intent = new Intent("attachmentDownloadFinished");
    HKBUService.getInstance().sendBroadcast(intent);

  }

  protected void updateProgress(Integer... update) {
    super.onProgressUpdate(update);
    Integer i = update[0];
    // broadcast at most every 500 ms, except for the first report of completion
    if (System.currentTimeMillis() - lastUpdateTime > 500 || i >= 100
            && HKBUService.getInstance().getTransferProgress()
            .get(message.messageId) < 100) {
      Log.d("downloadProgress", "" + i);
      lastUpdateTime = System.currentTimeMillis();
      Intent intent = new Intent("attachmentUpdate");
      intent.putExtra("com.welsanor.hkbu.message.id", message.messageId);
      intent.putExtra("attachmentProgress", i);
      HKBUService.getInstance().getTransferProgress().put(message.messageId, i);
      HKBUService.getInstance().sendBroadcast(intent);

    }

  }
}
