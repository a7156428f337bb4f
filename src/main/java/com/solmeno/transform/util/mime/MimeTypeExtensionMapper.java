/*
 * Deprecated facade over MimeType: one eagerly created instance is shared through getInstance, its
 * instance methods forward to MimeType, and the static getMimeType narrows any lookup to three
 * image types.
 */
package com.solmeno.transform.util.mime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeTypeExtensionMapper {

  private static final Logger logger = LoggerFactory.getLogger(MimeTypeExtensionMapper.class);

  private static final MimeTypeExtensionMapper instance = new MimeTypeExtensionMapper();

  private MimeTypeExtensionMapper() {}

  @Deprecated
  public static MimeTypeExtensionMapper getInstance() {
    return instance;
  }


  @Deprecated
  public void registerExtension(MimeType mimeType, String extension) {
    MimeType.registerExtension(mimeType, extension);
  }

  @Deprecated
  public String[] getExtensions(MimeType mimeType) {
    return mimeType.getExtensions();
  }

  @Deprecated
  public MimeType getMimeTypeByFileName(String fileName) {
    return MimeType.getByFileName(fileName);
  }

  /**
   * Returns the content type for the file name's extension; anything other than PNG, JPEG or GIF
   * is reported as application/octet-stream.
   *
   * @deprecated use the MimeType class directly
   */
  @Deprecated
  public static String getMimeType(String filename) {

    logger.debug("Getting mimeType for filename={}", filename);

    MimeType mimeType = MimeType.getByFileName(filename);
    // Any result other than the three image constants, null included since equals(null) is false,
    // fails all three checks and becomes APPLICATION_OCTET_STREAM.
    if(!MimeType.IMAGE_PNG.equals(mimeType) && !MimeType.IMAGE_JPEG.equals(mimeType) && !MimeType.IMAGE_GIF.equals(mimeType)) {
      mimeType = MimeType.APPLICATION_OCTET_STREAM;
      // The content type is concatenated into the format string, so only filename fills the
      // placeholder.
      logger.debug("unknown or unsupported file={}, defaulting to " + mimeType.getContentType(), filename);
    }
    return mimeType.getContentType();
  }


}
