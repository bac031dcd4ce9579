package gdi.util.io;

import gdi.util.graphics.Image;
import gdi.util.graphics.SingleImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A utility class to load assets from the file system or from JAR-files.
 *
 */
public class Assets {

  /**
   * A list of custom paths that will be used during the lookup.
   */
  protected static final String[] customPaths = {
          ".",  ".." , ".."+File.separator+"..",
          "assets", "Assets", ".."+File.separator+"assets", ".."+File.separator+"Assets",
          "assets-tutor", ".."+File.separator+"assets-tutor"};

  /**
   * Debug switch for the file detection.
   */
  private static final boolean DEBUG_FILE_DETECTION = false;

  /**
   * A list of additional paths to assets (created out of the variable customPaths).
   */
  protected static final String[] additionalPaths;


  static {
    // Search order: the bare customPaths first, then each of them resolved against every classpath
    // directory and the working directory.
    final ArrayList<String> paths= new ArrayList<>();

    final List<URL> urls = new ArrayList<>();
    for (String entry: System.getProperty("java.class.path").split(File.pathSeparator)) {
      try {
        urls.add(new File(entry).toURI().toURL());
      } catch (MalformedURLException e) {
        // we don't care
      } // end trycatch
    } // end for

    // Default paths
    for (String relPath: customPaths) {
      paths.add(relPath);
    }

    // Working directory
    try {
      // The working directory is appended after the classpath entries, so matches below it are
      // tried later.
      urls.add(new File(System.getProperty("user.dir")).toURI().toURL());
    } catch (MalformedURLException e) {
      // we don't care
    } // end trycatch

    // Check the custom paths relative to each of the directories found so far.
    for (URL url: urls) {
      final File fl = new File(url.getFile());
      // Jar files and missing entries on the classpath are skipped; only existing directories are
      // searched.
      if (fl.exists() && fl.isDirectory()) {

        for (String relPath : customPaths) {
          final File pp = new File(fl, relPath);
          if (pp.exists() && pp.isDirectory()) {
            try {
              paths.add(pp.getCanonicalFile().toString());
            } catch (IOException e) {
              // we don't care
            } // end trycatch
          } // end if
        } // end for
      } // end if
    } // end for

    // Built once when the class is loaded; directories created later are not picked up.
    additionalPaths = paths.toArray(new String[0]);
  }





  private static HashMap<String, Object> cache = new HashMap<>();

  public static URL findFile(final String fileName) {
    // Both '/' and '\\' are changed to the platform separator, so names can be written either way.
    String fixedFileName = fileName.replace('/', File.separatorChar);
    fixedFileName = fixedFileName.replace('\\', File.separatorChar);
    return findFile(new File(fixedFileName));
  }

  /**
   * Finds the resource with the given name. A resource is some data
   * (images, audio, text, etc) that can be accessed by class code in a way
   * that is independent of the location of the code.
   * <p>
   * The name of a resource is a '/'-separated path name that identifies
   * the resource.
   *
   * @param  fileName path to the file
   * @return a URL for reading the resource, null if the resource could
   *              not be found
   */
  public static URL findFile(final File fileName) {
    final String cacheName = "url:" + fileName;
    Object o = cache.get(cacheName);

    // A cached String marks a file that was not found before
    if (o instanceof String) {
      return null;
    }

    URL r = (URL) o;
    if (r == null) {
      r = findInFilesystem (fileName);

      if (r == null) {
        r = findInJar (fileName);
      }

      if (r == null) {
        cache.put(cacheName, "null");
        return null;
      }

      cache.put(cacheName, r);
    }

    return r;
  }

  /**
   * Find a file in the file system.
   *
   * @param fileName File name
   * @return URL of the file, null if it could not be found
   */
  private static URL findInFilesystem(final File fileName) {
    // Absolute file? Then nothing to do here.
    File tfl = fileName;
    if (!tfl.isAbsolute()) {

      // Try all additional paths.
      int idx = 0;
      // fileName is first tried relative to the working directory, then under each additional path
      // in order; the first one that exists wins.
      while (!tfl.exists() && idx<additionalPaths.length) {
        tfl = new File(new File(additionalPaths[idx++]), fileName.toString());
      } // end for

      // Files starting with "_src/" may also be found in the tests folder of the library.
      if (!tfl.exists()  &&  fileName.toString().startsWith("_src/")) {
        // The replaced name starts with "../", not "_src/", so the recursive call cannot take this
        // branch again.
        File f = new File(fileName.toString().replace("_src/", "../../../Bibliothek/gdi/tests/"));
        URL res = findInFilesystem(f);

        if (res == null) {
          f = new File(fileName.toString().replace("_src/", "../../Bibliothek/gdi/tests/"));
          res = findInFilesystem(f);
        } // end if

        return res;
      } // end if

    } // end if

    // If nothing matched, tfl is the last candidate tried, and the exists check below fails.
    tfl = tfl.getAbsoluteFile();
    if (tfl.exists()) {
      try {
        return tfl.toURI().toURL();
      } catch (final MalformedURLException e) {
        return null;
      } // end trycatch
    } else {
      return null;
    } // end if
  } // end method



  /**
   * Find a file in a JAR.
   *
   * @param fileName  File name
   * @return URL of the resource, null if it could not be found
   */
  private static URL findInJar(final File fileName) {
    URL foundURL = null;
    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    for (String s: customPaths) {

      // Skip relative paths if searching inside a jar
      if (s.startsWith("..")) {
        // Entries starting with ".." cannot be looked up as class loader resources, so they are
        // skipped.
        continue;
      } // end if

      final File ff;
      if (s.equals(".")) {
        ff = fileName;
      } else {
        ff = new File(new File(s), fileName.toString());
      }
      // Resource names use '/', so Windows separators are turned back into '/'.
      foundURL = classLoader.getResource(ff.toString().replace("\\", "/"));
      if (foundURL != null) { break; }
    } // end for

    return foundURL;
  } // end method





  public static Image loadImage(final String flname) throws IOException {
    final String cacheName = "img:" + flname;
    Image res = (Image) cache.get(cacheName);
    if (res == null) {
      res = loadImage(new File(flname));
    }
    return res;
  }

  public static Image loadImage(final File flname) throws IOException {
    final URL u = findFile(flname);
    if (u == null)
      throw new IOException("Unable to locate '" + flname + "'.");
    // Images are cached by their resolved URL, so different names that lead to the same file share
    // one SingleImage.
    final String cacheName = "img:" + u.toString();
    SingleImage res = (SingleImage) cache.get(cacheName);
    if (res == null) {
      res = new SingleImage(u);
      cache.put(cacheName, res);
    }
    return res;
  }

  public static BufferedImage loadBufferedImage(final URL u) throws IOException {

    final String cacheName = "bufimg:" + u.toString();
    BufferedImage res = (BufferedImage) cache.get(cacheName);

    if (res == null) {
      final BufferedImage sourceImage = ImageIO.read(u);
      if (sourceImage == null)
        throw new IOException("Unsupported or unreadable image '" + u + "'.");
      // The image is copied into one compatible with the graphics configuration, keeping its size
      // and transparency.
      final BufferedImage accImage = Image.graphicsConfiguration.
              createCompatibleImage(sourceImage.getWidth(),
                      sourceImage.getHeight(), sourceImage.getTransparency());
      final Graphics2D g2d = accImage.createGraphics();
      g2d.drawImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), null);
      g2d.dispose();

      res = accImage;
      if (res != null) {
        cache.put(cacheName, res);
      }
    }
    return res;
  }





  public static String loadStringFromURL(final URL source) throws IOException {
    try {
      if (source == null) {
        throw new IOException("Invalid or null URL.");
      }

      InputStream i = source.openStream();
      if(i == null)
        throw new IOException("Unable to open Stream '"+source.toString()+"'.");

      Charset charset = Charset.forName("UTF-8");

      try {
        byte[] buffer = new byte[102400];
        // The mark limit is one byte over the buffer, so reset still works after a full read of
        // 102400 bytes.
        i.mark(buffer.length + 1); // Set up rewind
        i.read(buffer, 0, buffer.length);
        i.reset();                        // Rewind stream
        // The encoding is guessed from up to the first 100 KiB; UTF-8 is used when the guess
        // cannot run.
        CharsetToolkit charsetToolkit = new CharsetToolkit(buffer);
        charset = charsetToolkit.guessEncoding();
      } catch (IOException e) {
        // Rewinding is not supported, so open the stream again
        i.close();
        i = source.openStream();
      } // end trycatch

      final BufferedReader r = new BufferedReader(new InputStreamReader(i, charset));

      String code = "";
      String l;
      while ((l = (r.readLine())) != null) {
        // Every line, the last one included, ends with "\n", whatever line breaks the source used.
        code += l + "\n";
      } // end while
      i.close();
      return code;
    } catch (RuntimeException e) {
      // I/O errors and a missing file reach the caller; other failures give empty text
      e.printStackTrace();
    } // end trycatch

    return "";
  } // end method





  public static String loadTextFileOrNull(final String flname) {
    try {
      return loadTextFile(new File(flname));
    } catch (final IOException e) {
      return null;
    } // end trycatch
  }

  public static String loadTextFile(final String flname) throws IOException {
    return loadTextFile(new File(flname));
  }

  public static String loadTextFile(final File flname) throws IOException {
    final URL u = findFile(flname);
    return loadStringFromURL(u);
  }

  public static String loadTextResource(final String fileName) throws IOException {
    return loadTextResource(new File(fileName));
  }

  public static String loadTextResource(final File flname) throws IOException {
    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // Only the context class loader is asked here; the file system and the custom paths are not
    // searched.
    final URL r = classLoader.getResource(flname.toString());
    return loadStringFromURL(r);
  }


}
