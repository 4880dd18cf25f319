package pl.welnelix.gdynia.android.utils;

import android.net.Uri;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.text.Normalizer.Form;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

/**
 * File helpers kept as instance methods so tests can replace file creation.
 */
@Singleton
public class FileUtils {

  private ExternalIntentHandler _externalIntentHandler;

  private static final Form[] UNICODE_NORMALIZATION_FORMS = new Form[]{Form.NFD, Form.NFC};

  @Inject
  public FileUtils(ExternalIntentHandler externalIntentHandler) {
    _externalIntentHandler = externalIntentHandler;
  }

  /**
   * Deletes children first; a directory is deleted only if every child was deleted. A filter that
   * rejects a child leaves it, so its parent's delete then fails.
   */
  public boolean recursiveDelete(File externalFile, FileFilter filter) {
    if (externalFile == null) throw new NullPointerException();

    boolean success = true;
    if (externalFile.isDirectory()) {
      File[] children = externalFile.listFiles();
      if (children != null) {
        for (File child : children) {
          // The recursive call comes first so one failure does not stop deletion of the other
          // children.
          success = recursiveDelete(child, filter) && success;
        }
      }
    }

    // A null filter deletes everything.
    if (success
        && (filter == null || filter.accept(externalFile))) {
      success = externalFile.delete();
    }

    return success;
  }

  public File createTempFile(String prefix, String suffix, File directory) throws IOException {
    return File.createTempFile(prefix, suffix, directory);
  }

  public File createFile(String path) {
    return new File(path);
  }

  public File createFile(File file, String name) {
    return new File(file, name);
  }

  public File appendPathToFile(File file, String path) {
    return createFile(file.getAbsolutePath() + File.separatorChar + path);
  }

  public StatFs createStatFs(String path) {
    return new StatFs(path);
  }

  public boolean pathExists(String path) {
    return new File(path).exists();
  }

  /*
  Attempts to detect if the input path was transformed through unicode normalization,
  being returned in a different normalization form due to a transcoding through different filesystems.
  This method only attempts with certain concrete cases that can be properly detected first when checking paths for existence,
  and it is not meant to or able to normalize/detect all possible combinations/cases.
  It only attempts to resolve otherwise non-existing paths, and returns the input path unchanged if no match is found.
   */
  public String normalizeUnicodeInFilePath(String path) {
    // An existing path is returned unchanged; only missing paths are tried in NFD and then NFC.
    String normalizedPath = path;
    if (!pathExists(normalizedPath)) {

      for (Form form : UNICODE_NORMALIZATION_FORMS) {
        // A form the path already has cannot produce a different string, so it is skipped.
        if (!Normalizer.isNormalized(normalizedPath, form)) {
          String reNormalizedPath = Normalizer.normalize(normalizedPath, form);

          if (pathExists(reNormalizedPath)) {
            normalizedPath = reNormalizedPath;
            break;
          }
        }
      }
    }
    return normalizedPath;
  }

  public boolean handleAbsoluteHtmlResourcesLink(String url, File contentFolder) {

    // resolves links starting with "HTMLResources" against the HTMLResources folder inside the content folder
    if (url.startsWith("HTMLResources")) {
      Uri htmlResourcesJsUri = Uri.parse(url.replaceFirst("HTMLResources", "file://" + appendPathToFile(contentFolder, "HTMLResources").getAbsolutePath()));
      if (UriUtils.fileFromUri(htmlResourcesJsUri).exists()) {
        boolean jsCanBeHandled = _externalIntentHandler.handleFileUri(htmlResourcesJsUri);
        if (!jsCanBeHandled) {
          DpsLog.w(DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that cannot be handled: %s", htmlResourcesJsUri);
        } else {
          return true;
        }
      } else {
        DpsLog.w(DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that does not exist: %s", htmlResourcesJsUri);
      }
    } else {
      DpsLog.w(DpsLogCategory.FOLIO_VIEW, "not an HTMLResources link: %s", url);
    }
    return false;
  }

}
