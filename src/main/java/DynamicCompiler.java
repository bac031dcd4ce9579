import java.util.ArrayList;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

/**
 * Compiles sources in memory and loads the classes, which see the library on the class path.
 */
class DynamicCompiler {

	/** Whether failures are logged. */
	static boolean echo = false;

	static void logException(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Compiles the sources (one class each, named as given) and returns the loaded classes in the
	 * same order.
	 */
	static Class<?>[] compileClasses(String[] names, String[] sources) {
		JavaCompiler compiler = CompilerSupport.getCompiler();
		String classPath = System.getProperty("java.class.path");
		CompilerSupport.InMemoryFileManager fileManager = new CompilerSupport.InMemoryFileManager(
				compiler.getStandardFileManager(null, null, null), classPath);
		List<JavaFileObject> units = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			units.add(new CompilerSupport.SourceFileObject(names[i], sources[i]));
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		if (!compiler.getTask(null, fileManager, diagnostics, List.of("-classpath", classPath), null, units).call()) {
			throw new IllegalStateException("Compilation failed: " + diagnostics.getDiagnostics());
		}
		Class<?>[] classes = new Class<?>[names.length];
		try {
			for (int i = 0; i < names.length; i++) {
				classes[i] = fileManager.getClassLoader().loadClass(names[i]);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return classes;
	}
}
