import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import gdi.util.io.Assets;

/**
 * The checks and the report lines of the generated student tests (see {@link StudTest}).
 */
public class TestUtils {

	/** How a failed comparison is reported. */
	public enum EchoMode {
		/** Only the result line. */
		SIMPLE,
		/** The result line and, for output, the first line that differs. */
		DETAILED
	}

	/** When set, result lines leave out PASSED/FAILED. */
	protected static boolean hidePassFailInfo = false;
	protected static EchoMode echoMode = EchoMode.SIMPLE;
	/** Set for the tutors' internal runs. */
	protected static boolean intern = false;
	/** Prints every caught exception (--VERBOSE). */
	protected static boolean echo = false;
	/** Prints the exceptions of the student's code (--verbose). */
	static boolean echoUserInfo = false;

	/** Cleared by {@link #resetMeState()}: the state of the checks of one method execution. */
	protected static boolean meFailedOne = false;
	protected static boolean mePassedAll = true;

	private static PrintStream realOut = System.out;
	private static PrintStream realErr = System.err;
	private static ByteArrayOutputStream captured;

	/** A thread running one test group. */
	protected static class TestThread extends Thread {
	}

	/** A code convention and how often it was broken. */
	protected static class ConventionStat {
		private final String convention;
		private final int errors;

		public ConventionStat(String convention, int errors) {
			this.convention = convention;
			this.errors = errors;
		}

		public int countErrors() {
			return errors;
		}

		@Override
		public String toString() {
			return convention + ": " + errors;
		}
	}

	/** A local variable declared in a method's source. */
	protected static class LocalVariable {
		public final String name;
		public final String type;

		LocalVariable(String name, String type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String toString() {
			return type + " " + name;
		}
	}

	/** Keeps the real standard streams, which the report is printed to. */
	protected static void init() {
		realOut = System.out;
		realErr = System.err;
	}

	/** Restores the standard streams and ends the JVM. */
	protected static void exit(int code) {
		System.setOut(realOut);
		System.setErr(realErr);
		System.exit(code);
	}

	protected static void printLine(String line) {
		realOut.println(line);
		realOut.flush();
	}

	/** The text padded with the char to the width. */
	protected static String buildLine(String text, int width, char c) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < width) {
			sb.append(c);
		}
		return sb.toString();
	}

	private static String tag(boolean ok) {
		return ok ? "[ PASSED ]" : "[ FAILED ]";
	}

	protected static void printResult(String name, boolean ok) {
		printLine(buildLine(name + " ", 92, ' ') + tag(ok));
	}

	protected static void reportResult(String name, double points, boolean ok) {
		printLine(hidePassFailInfo ? "  - " + name : buildLine("  - " + name + " ", 92, '.') + tag(ok));
	}

	protected static void reportResult(String name, double points, boolean ok, double relative) {
		reportResult(name, points, ok);
	}

	protected static void printException(Exception e) {
		if (echoUserInfo || echo) {
			e.printStackTrace(realErr);
		}
	}

	/** A class by its JVM name, as "[Ljava.lang.String;" for String[]. */
	protected static Class<?> classForName(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}

	/**
	 * A negative modifiers value is the set of bits that must be present (-9: public and static),
	 * any other value the modifiers themselves.
	 */
	private static boolean hasModifiers(int actual, int modifiers) {
		return modifiers < 0 ? (actual & -modifiers) == -modifiers : actual == modifiers;
	}

	/**
	 * Whether the method exists with the return type and the modifiers. The last value is a
	 * further restriction of the generator; -1, the only value used, means none.
	 */
	protected static boolean checkMethod(Class<?> c, String name, Class<?>[] types, String returnType, int modifiers,
			int restriction) {
		Method m = findMethod(c, name, types, false);
		return m != null && m.getReturnType().getName().equals(returnType) && hasModifiers(m.getModifiers(), modifiers);
	}

	/** Whether the class exists with the superclass, the interfaces and the modifiers. */
	protected static boolean checkClass(String name, String superclass, String[] interfaces, int modifiers)
			throws ClassNotFoundException {
		Class<?> c = classForName(name);
		List<String> implemented = Arrays.stream(c.getInterfaces()).map(Class::getName).toList();
		return c.getSuperclass() != null && c.getSuperclass().getName().equals(superclass)
				&& implemented.containsAll(Arrays.asList(interfaces)) && hasModifiers(c.getModifiers(), modifiers);
	}

	protected static Method findMethod(Class<?> c, String name, Class<?>[] types) throws NoSuchMethodException {
		Method m = findMethod(c, name, types, false);
		if (m == null) {
			throw new NoSuchMethodException(c.getName() + "." + name + Arrays.toString(types));
		}
		return m;
	}

	/** The declared method, or null when it is missing and need not exist. */
	protected static Method findMethod(Class<?> c, String name, Class<?>[] types, boolean mustExist) {
		try {
			Method m = c.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException e) {
			if (mustExist) {
				throw new IllegalStateException("Missing method " + name, e);
			}
			return null;
		}
	}

	/**
	 * The local variable with the name, as declared in the method in the class's source file
	 * (beside the class file or in the working folder). Strict counts only the declarations
	 * directly in the method's body, else also those in nested blocks.
	 */
	protected static LocalVariable getLocalVarFromMethod(Method m, String name, boolean strict) {
		Class<?> c = m.getDeclaringClass();
		URL source = null;
		try {
			// the source beside the class file first: the working folder may hold an older one
			source = new URL(c.getResource(c.getSimpleName() + ".class"), c.getSimpleName() + ".java");
			source.openStream().close();
		} catch (IOException e) {
			source = Assets.findFile(c.getName().replace('.', '/') + ".java");
		}
		if (source == null) {
			return null;
		}
		File file;
		try {
			// the URI decodes what the URL escapes, such as spaces in folder names
			file = new File(source.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			printException(e);
			return null;
		}
		final LocalVariable[] found = new LocalVariable[1];
		Project.SourceFile sf = Project.SourceFile.fromFile(m.getDeclaringClass().getSimpleName(), file);
		sf.parse().accept(new ASTVisitor() {
			@Override
			public boolean visit(MethodDeclaration md) {
				if (md.getName().getIdentifier().equals(m.getName()) && md.parameters().size() == m.getParameterCount()
						&& md.getBody() != null) {
					md.getBody().accept(new ASTVisitor() {
						@Override
						public boolean visit(VariableDeclarationStatement vds) {
							if (!strict || vds.getParent() == md.getBody()) {
								for (Object f : vds.fragments()) {
									if (((VariableDeclarationFragment) f).getName().getIdentifier().equals(name)) {
										found[0] = new LocalVariable(name, vds.getType().toString());
									}
								}
							}
							return true;
						}

						@Override
						public boolean visit(Block b) {
							return !strict || b == md.getBody();
						}
					});
				}
				return false;
			}
		});
		return found[0];
	}

	protected static void resetMeState() {
		meFailedOne = false;
		mePassedAll = true;
	}

	/** Collects what is printed to the standard output until {@link #readOutput()}. */
	protected static void captureOutput() {
		captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
	}

	/** What was printed since {@link #captureOutput()}; the standard output is restored. */
	protected static String readOutput() {
		System.out.flush();
		System.setOut(realOut);
		return captured == null ? "" : captured.toString();
	}

	/**
	 * Whether the output is the expected one, line endings made equal when asked. In DETAILED mode
	 * a difference is shown with the first line that differs.
	 */
	protected static boolean compareOutput(String expected, String actual, boolean unifyLineEndings) {
		if (unifyLineEndings && actual != null) {
			actual = actual.replace("\r\n", "\n");
		}
		boolean ok = expected.equals(actual);
		if (!ok && echoMode == EchoMode.DETAILED) {
			String[] e = expected.split("\n", -1);
			String[] a = String.valueOf(actual).split("\n", -1);
			int i = 0;
			while (i < e.length && i < a.length && e[i].equals(a[i])) {
				i++;
			}
			printLine("    >> line " + (i + 1) + ": expected '" + (i < e.length ? e[i] : "") + "' but was '"
					+ (i < a.length ? a[i] : "") + "'");
		}
		return ok;
	}

	/**
	 * Calls the method with the argument list (so new String[]{null} gives main null); no method
	 * gives no call. The method's own exception is thrown as it is.
	 */
	protected static Object invoke(Object target, Method m, Object[] args) throws Exception {
		if (m == null) {
			return null;
		}
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw new Exception(e.getCause());
		}
	}

	/** The class in the package (null: the default package), or null when it is missing. */
	protected static Class<?> loadClass(String className, String pkg) {
		try {
			return Class.forName(pkg == null ? className : pkg + "." + className);
		} catch (ClassNotFoundException e) {
			printException(e);
			return null;
		}
	}

	/** Calls one of the class's static methods that take these arguments (which one is not defined). */
	protected static Object callMethod(Class<?> c, Object[] params) {
		if (c == null) {
			return null;
		}
		for (Method m : c.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), params)) {
				return call(m, params);
			}
		}
		return null;
	}

	/** Calls one of the class's static methods with exactly these parameter types. */
	protected static Object callMethod(Class<?> c, Class<?>[] types, Object[] params) {
		if (c == null) {
			return null;
		}
		for (Method m : c.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), types)) {
				return call(m, params);
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] params) {
		if (types.length != params.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i].isPrimitive()
					? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType()
					: types[i];
			if (params[i] == null ? types[i].isPrimitive() : !t.isInstance(params[i])) {
				return false;
			}
		}
		return true;
	}

	private static Object call(Method m, Object[] params) {
		try {
			m.setAccessible(true);
			return invoke(null, m, params);
		} catch (Exception e) {
			printException(e);
			return null;
		}
	}
}
