/*
 * Holds the metadata of one attachment and writes it out as an "attachment" element in its
 * namespace, with one child element per value. Both toXML and toString produce the namespaced
 * form. The public transfer fields are shared state that FileDownloadTask reads and updates while
 * a download runs.
 */
package unnamed;

import java.io.File;

import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.packet.PacketExtension;

public class AttachmentExtension implements PacketExtension {

  public String fileName;
  public String fileId;
  /**
   * Set true in FileDownloadTask.onPreExecute and back to false in its onDownloadComplete, whether
   * or not the download succeeded.
   */
  public boolean downloading;

  /**
   * FileDownloadTask stores a downloaded image here; every other kind of download goes into file.
   */
  public File localFile;
  public File file;

  public DefaultHttpClient httpClient;

  public long progress;
  public long uploadedBytes;

  public long fileSize;
  public String fileType;
  boolean completed;
  public boolean thumbnail;
  public int attachmentType;

  public AttachmentExtension(File file, String id, String fileName,
                             String fileType, long size, boolean thumbnail, int attachmentType) {
    this.file = file;
    uploadedBytes = -1;
    this.fileName = fileName;
    this.fileId = id;
    this.fileSize = size;
    this.fileType = fileType;
    this.thumbnail = thumbnail;
    this.attachmentType = attachmentType;
  }

  String getFileName() {
    return fileName;
  }

  @Override
  public String getElementName() {
    return "attachment";
  }

  @Override
  public String getNamespace() {
    return "http://www.welsanor.com/im";
  }

  public String toXmlNamespaced() {
    return buildXml(true);
  }

  /**
   * With ns false the xmlns attribute is left off the root, and toXmlNamespaced always passes
   * true. fileName goes through StringEncoder.escape before it is appended. A true thumbnail is
   * written as 1 and a false one as 0, so thumbnail true with attachmentType 2 gives
   * <thumbnail>1</thumbnail><attachmentType>2</attachmentType>.
   */
  public String buildXml(boolean ns) {
    StringBuilder buf = new StringBuilder();
    buf.append("<");
    buf.append("attachment");
    if (ns) {
      buf.append(" xmlns='").append(getNamespace()).append("'");
    }
    buf.append(">");

    buf.append("<fid>").append(fileId).append("</fid>");
    buf.append("<fileName>").append(StringEncoder.escape(fileName))
            .append("</fileName>");
    buf.append("<fileSize>").append(fileSize).append("</fileSize>");
    buf.append("<fileType>").append(fileType).append("</fileType>");
    buf.append("<thumbnail>").append(thumbnail ? 1 : 0).append("</thumbnail>");
    buf.append("<attachmentType>").append(attachmentType).append("</attachmentType>");

    buf.append("</").append("attachment").append(">");

    return buf.toString();
  }

  @Override
  public CharSequence toXML() {
    return toXmlNamespaced();
  }

  @Override
  public String toString() {
    return toXmlNamespaced();
  }

  public void setLocalFile(File localFile) {
    this.localFile = localFile;
  }
}
