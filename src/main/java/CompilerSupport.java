/*
 * Compiles Java source held in memory and loads the resulting classes without writing them to
 * disk. getCompiler picks the platform compiler and falls back to the Eclipse compiler when none
 * is available. SourceFileObject hands source text to the compiler, and InMemoryFileManager
 * captures each output class in a ClassFileObject keyed by class name. Its class loader defines
 * those captured bytes on first request, or reads .class files from a colon-separated class path.
 * Small helpers report the operating system name and normalize null argument arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.security.SecureClassLoader;
import java.util.HashMap;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.eclipse.jdt.internal.compiler.tool.EclipseCompiler;

final class CompilerSupport {

	  /**
	   * Cached value of the os.name property; stays null until getOsName first runs.
	   */
	  private static String OS = null;

	  public static String getOsName() {
	    // Reads the property only once; every later call returns the cached string.
	    if (OS == null) { OS = System.getProperty("os.name"); }
	    return OS;
	  }

	  public static boolean isWindows() {
	    // Prefix match, so a value such as "Windows 10" counts as Windows.
	    return getOsName().startsWith("Windows");
	  }

	  public static boolean isMac() {
		    return getOsName().startsWith("Mac");
		  }

  public static synchronized String[] ensureArgs(String[] args) {
    // A null array becomes an empty one so callers can loop over the result; a non-null array is
    // returned unchanged.
    if (args == null) args = new String[0];
    return args;
  }


  /**
   * One compiler instance, created on first use and shared by all callers.
   */
  private static JavaCompiler compiler = null;

  /**
   * Returns the system Java compiler, or the Eclipse Compiler if no system compiler is available.
   */
  public static JavaCompiler getCompiler() {
      if (compiler == null) {
          // ToolProvider returns null when the running Java installation ships no compiler, which
          // triggers the fallback below.
          compiler = ToolProvider.getSystemJavaCompiler();
      }

    if (compiler == null) {
        // Progress messages appear only when echoUserInfo is set.
        if (TestUtils.echoUserInfo) {
            System.err.print("Info - Trying to load Eclipse-Compiler...");
        }

        //Try to load Eclipse Compiler!
        compiler = new EclipseCompiler();

        if (TestUtils.echoUserInfo) {
            System.err.println(((compiler != null) ? " [DONE]" : "[FAIL]") );
        }
    }


    return compiler;
  }


	//Source file held in memory
	public static class SourceFileObject extends SimpleJavaFileObject {

	    /**
	     * Kept by reference, so getCharContent and openReader see the sequence as it is when they
	     * are called.
	     */
	    private CharSequence content;

	    public SourceFileObject(String className, CharSequence content) {

	        super(URI.create("file:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);

	        this.content = content;
	    }

	    @Override
	    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
	        return this.content;
	    }

        public Reader openReader() {
            // Builds a new reader over the current text on each call.
            return new StringReader(content.toString());
        }

	}

	private static class ClassFileObject extends SimpleJavaFileObject {

	    /**
	     * Collects whatever the compiler writes; getBytes returns everything written so far.
	     */
	    protected final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	    public ClassFileObject(String name, Kind kind) {

        super(URI.create("string:///" + name.replace('.', '/') + kind.extension), kind);
	    }

	    public byte[] getBytes() {
	        return bos.toByteArray();
	    }

	    @Override
	    public OutputStream openOutputStream() throws IOException {
	        // Returns the same stream on every call, so all writes go into one buffer.
	        return bos;
	    }
	}

	/*
	 * File manager that keeps compiled classes in memory and loads them (or classes from the given class path)
	 * through its own class loader.
	 */
	public static class InMemoryFileManager extends ForwardingJavaFileManager<JavaFileManager>
	{
		/**
		 * Compiled outputs keyed by the class name the compiler passes in; the loader below looks
		 * names up here first.
		 */
		HashMap<String, ClassFileObject> classFiles = new HashMap<String, ClassFileObject>();

        String[] classPath;
        SecureClassLoader secLoader;

        public InMemoryFileManager(StandardJavaFileManager standardManager, String classPath)
	    {
	        super(standardManager);
            // Entries are split on ':' only, e.g. "lib:out" gives ["lib", "out"]; a null class
            // path gives no entries.
            this.classPath = (classPath == null) ? (new String[0]) : (classPath.split(":"));
	    }

        public InMemoryFileManager(StandardJavaFileManager standardManager) {
            this(standardManager, null);
        }

        @Override
        public ClassLoader getClassLoader(Location location) {
            // Every location is served by the one shared loader.
            return getClassLoader();
        }


        public ClassLoader getClassLoader() {
            if (secLoader == null) {
                // Built on first use and then reused, so classes defined earlier stay cached. The
                // parent is this class's own loader only when a class path was given; with a null
                // parent, delegation goes to the bootstrap loader.
                secLoader = new SecureClassLoader((classPath.length > 0) ? (getClass().getClassLoader()) : null) {
                    // A name may be defined only once per loader, so each class is defined once
                    // and cached here for later lookups.
                    final HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

                    @Override
                    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                        // Classes compiled in memory are defined here before any delegation, so
                        // they win over same-named classes visible to the parent.
                        if (classFiles.containsKey(name)) {
                            Class<?> c = findClass(name);
                            if (resolve) {
                                resolveClass(c);
                            }
                            return c;
                        }
                        // All other names take the normal route: the parent first, then findClass,
                        // which searches the class path.
                        return super.loadClass(name, resolve);
                    }

                    @Override
                    protected Class<?> findClass(String name) throws ClassNotFoundException {

                        if (classes.containsKey(name)) {
                            return classes.get(name);
                        }

                        ClassFileObject cl = null;
                        if (classFiles.containsKey(name)) {
                            cl = classFiles.get(name);
                        }

                        if (cl == null) {
                            // Entries are searched in order as path + "/" + name + ".class", with
                            // the dots of the name turned into folders. The first existing file wins.
                            for (String path : classPath) {
                                File file = new File(path + "/" + name.replace('.', '/') + ".class");
                                if (file.exists()) {
                                    try {
                                        FileInputStream fin = new FileInputStream(file);
                                        // The buffer is sized from the file length, and that
                                        // length is narrowed to int.
                                        byte[] fileContent = new byte[(int)file.length()];
                                        fin.read(fileContent);
                                        fin.close();
                                        Class<?> clr = super.defineClass(name, fileContent, 0, fileContent.length);
                                        classes.put(name, clr);
                                        return clr;
                                    } catch (FileNotFoundException e) {
                                        throw new ClassNotFoundException("Unable to load " + name + " from File.", e);
                                    }
                                    catch (IOException e) {
                                        throw new ClassNotFoundException("Unable to load " + name + " from File.", e);
                                    }
                                }
                            }
                            // No class path entry had a matching file.
                            throw new ClassNotFoundException();
                        } else {
                            byte[] b = cl.getBytes();
                            // Defines the class from the bytes the compiler wrote for this name.
                            Class<?> clr = super.defineClass(name, b, 0, b.length);
                            classes.put(name, clr);
                            return clr;
                        }
                    }
                };
            }
            return secLoader;
        }

	    @Override
	    public JavaFileObject getJavaFileForOutput(Location location,
	        String className,
	        Kind kind,
	        FileObject sibling) throws IOException
	    {
	        ClassFileObject fileObject = null;

	        // A repeated request for the same class name gets the existing object, so the loader
	        // finds that class's output under a single key.
	        if (classFiles.containsKey(className)) {
	            fileObject = classFiles.get(className);
	        } else {
	            fileObject = new ClassFileObject(className, kind);
	            classFiles.put(className, fileObject);
	        }
	        return fileObject;
	    }
	}


}
