/*
 * Holds a set of Java sources in memory, edits them through Eclipse JDT syntax trees, and compiles
 * them together with DynamicCompiler. Each SourceFile keeps its text either as a plain string or
 * as a JFace Document; once a Document exists, parsing, rewriting and formatting all read and
 * change that Document. Source-file parent directories are gathered in paths and can be passed to
 * parse so bindings resolve across files. Call compile before loadClass, since the class loader
 * only exists after compilation.
 */
import gdi.util.io.Assets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jface.text.Document;

class Project implements Cloneable {

	/**
	 * This class represents a java source file.
	 */
	public static class SourceFile implements Cloneable {

		private String source;
		private String className;
		private Document document;

		File fileName;

		
		public String getSource() {
			// Rewrites and formatting change the Document rather than the field, so the Document
			// text wins whenever one has been created.
			return document == null ? source : document.get();
		}
		
		public void setSource(String s) {
			source = s;
			// Dropping the Document makes the next getDocument rebuild it from the new string
			// instead of keeping stale edited text.
			document = null;
		}
		
		public Document getDocument() {
			if (document == null) {
				document = new Document(source);
			}
			return document;
		}
		
		/** Return a parsed DOM-AST. */
		public CompilationUnit parse() {
			return parse(null);
		}
		
		/** Return a parsed DOM-AST. */
		public CompilationUnit parse(String[] paths) {
			ASTParser parser = ASTParser.newParser(AST.JLS8);
			parser.setSource(getDocument().get().toCharArray());
			parser.setKind(ASTParser.K_COMPILATION_UNIT);
			parser.setResolveBindings(true);
			parser.setBindingsRecovery(true);
			// The unit name must end in .java for the parser to resolve bindings; a className of
			// Foo gives Foo.java.
			parser.setUnitName(className + ".java");
			// A null paths array, as passed by parse(), gives no source directories, so bindings
			// to other project classes may stay unresolved.
			parser.setEnvironment(null, paths, null, true);
			Map<String, String> options = JavaCore.getOptions();
			JavaCore.setComplianceOptions("1.7", options);
			parser.setCompilerOptions(options);
			final CompilationUnit cu = (CompilationUnit) parser.createAST(null);
			return cu;
		}
		
		protected ASTRewrite createRewrite() {
			CompilationUnit cu = parse();
			return createRewrite(cu);
		}

		/** Create an ASTRewrite object. */
		public ASTRewrite createRewrite(CompilationUnit cu) {
			AST ast = cu.getAST();
			return ASTRewrite.create(ast);
		}
		
		/** Apply a rewrite to this source's document. */
		public boolean applyRewrite(ASTRewrite r) {
			try {
				// The rewrite computes text edits against the Document and then applies them to
				// that same Document, so getSource afterwards returns the changed text.
				r.rewriteAST(getDocument(), null).apply(getDocument());
				return true;
			} catch (Exception e) {
				// Failures are logged only while DynamicCompiler.echo is set; the caller learns of
				// them only through the false result.
				if (DynamicCompiler.echo)
					DynamicCompiler.logException(e);
				return false;
			}
		}
		
		public void visit(RewritingVisitor v) {
			CompilationUnit cu = parse();
			visit(v, cu);
		}
		
		/**
		 * The order matters: the rewrite is created from this tree, the visitor records its
		 * changes into it while walking, and only then are they applied to the Document.
		 */
		public void visit(RewritingVisitor v, CompilationUnit cu) {
			v.astRewrite = createRewrite(cu);
			cu.accept(v);
			applyRewrite(v.astRewrite);
		}

		public String getClassName() {
			return className;
		}

		public SourceFile(String className, String source) {
			this.source = source;
			this.className = className;
		}
		
		public static SourceFile fromFile(String className, File fl) {
			// An unreadable file yields an empty source, because readTextFile returns "" instead
			// of throwing.
			SourceFile sf = new SourceFile(className, readTextFile(fl.getAbsolutePath()));
			sf.fileName = fl;
			return sf;
		}

		public static String readTextFile(String pathname) {
			try {
				return Assets.loadTextFile(pathname);
			} catch (IOException e) {
				System.out.println("ERROR: Could not read '" + pathname + "'.");
				return "";
			}
		}

		public SourceFile clone() {
			// The copy takes the current text, including applied edits, but gets its own Document,
			// so later edits to either file stay separate.
			SourceFile f = new SourceFile(getClassName(), getSource());
			f.fileName = fileName;
			return f;
		}

		public String toString() {
			return className;
		}

		/**
		 * Format this source.
		 */
		public boolean format() {
			Document d = getDocument();
			String source = getSource();
			@SuppressWarnings("unchecked")
			Map options = DefaultCodeFormatterConstants.getEclipseDefaultSettings();
			// Formatting uses 1.6 compliance, while parse uses 1.7.
			options.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_1_6);
			options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_1_6);
			options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_6);
			options.put(
					DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_ENUM_CONSTANTS,
					DefaultCodeFormatterConstants.createAlignmentValue(true,
							DefaultCodeFormatterConstants.WRAP_ONE_PER_LINE,
							DefaultCodeFormatterConstants.INDENT_ON_COLUMN)
			);
			final org.eclipse.jdt.core.formatter.CodeFormatter codeFormatter = ToolFactory.createCodeFormatter(options);
			final org.eclipse.text.edits.TextEdit formatEdit = codeFormatter.format(
					org.eclipse.jdt.core.formatter.CodeFormatter.K_COMPILATION_UNIT, // formatKind
					source, // source
					0, // offset
					source.length(), // length
					0, // indentationLevel
					System.getProperty("line.separator") // lineSeparator
			);
			// The formatter returns null when it cannot handle the source; then nothing changes
			// and the result is false.
			if (formatEdit != null && d != null) {
				try {
					formatEdit.apply(d);
					return true;
				} catch (org.eclipse.text.edits.MalformedTreeException e) {
					if (DynamicCompiler.echo)
						DynamicCompiler.logException(e);
					return false;
				} catch (org.eclipse.jface.text.BadLocationException e) {
					if (DynamicCompiler.echo)
						DynamicCompiler.logException(e);
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Files stay in insertion order, and compile passes them to the compiler in that order.
	 */
	protected final ArrayList<SourceFile> classes = new ArrayList<SourceFile>();

	protected ClassLoader loader;
	/**
	 * Holds the distinct, existing parent directories of file-based sources.
	 */
	protected ArrayList<File> paths = new ArrayList<File>();

	/** Add a class to this project. */
	public void addClass(SourceFile sf) {

		addSourceDir(sf.fileName);
		classes.add(sf);
	}
	
	/** Add a class to this project. */
	public SourceFile addClass(String className, String source) {

		SourceFile sf = new SourceFile(className, source);
		classes.add(sf);
		return sf;
	}

	/** Add a class to this project. */
	public SourceFile addClass(String className, File fl) {

		addSourceDir(fl);
		SourceFile sf = SourceFile.fromFile(className, fl);
		classes.add(sf);
		return sf;
	}

	/** Get an array of source code paths. */
	public String[] getAbsolutePaths() {

		String[] list = new String[paths.size()];
		int idx = 0;
		for (File fl : paths) {
			list[idx++] = fl.getAbsolutePath();
		}
		return list;
	}

	protected void addSourceDir(File fl) {
		if (fl == null)
			return;

		// For /a/b/Foo.java the stored directory is /a/b.
		File dir = fl.getAbsoluteFile().getParentFile();
		if (!paths.contains(dir)) {

			if (!dir.exists())
				System.out.println("ERROR: Did not find '" + dir + "'.");
			else
				paths.add(dir);
		}
	}

	/** Try to find a class in a project. */
	public SourceFile findClass(String className) {
		// The first file whose name matches is returned, or null when none does.
		for (SourceFile sf : classes) {
			if (sf.className.equals(className)) {
				return sf;
			}
		}
		return null;
	}

	public Class<?> loadClass(String name) {
		// Before compile has run there is no loader, so this returns null.
		if (loader == null)
			return null;
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			DynamicCompiler.logException(e);
			return null;
		}
	}

	/** Compile this project. */
	public void compile() {

		// The name and source arrays line up by index, so n[i] and s[i] describe the same file.
		String[] n = new String[classes.size()];
		String[] s = new String[classes.size()];
		int idx = 0;
		for (SourceFile sf : classes) {
			n[idx] = sf.getClassName();
			s[idx] = sf.getSource();
			idx++;
		}

		System.out.println(this);
		DynamicCompiler.echo = true;
		Class<?>[] cls = DynamicCompiler.compileClasses(n, s);
		// Later loadClass calls go through the class loader of the first compiled class.
		loader = cls[0].getClassLoader();
	}

	public Project clone() {

		Project p = new Project();
		// The path list is copied, so addClass on the clone skips directories already present and
		// adds none twice.
		p.paths = (ArrayList<File>) paths.clone();
		for (SourceFile f : classes) {
			p.addClass(f.clone());
		}
		return p;
	}

	/** Apply a visitor to a class in this project. */
	public void applyVisitor(String className, RewritingVisitor v) {

		SourceFile f = findClass(className);
		// An unknown class name is ignored without any message.
		if (f != null) {
			f.visit(v);
		}
	}

	public String toString() {
		String s = "Project: ";
		for (SourceFile sf : classes) {
			s = s + sf.toString() + " ";
		}
		// With classes A and B and path /x the result is "Project: A B  | /x ".
		s = s + " | ";
		for (File p : paths) {
			s = s + p + " ";
		}
		return s;
	}
	
	public static class RewritingVisitor extends ASTVisitor {
		
		public RewritingVisitor() {
		}
		
		/**
		 * SourceFile.visit overwrites this field before the walk, replacing any rewrite given to
		 * the constructor.
		 */
		protected ASTRewrite astRewrite;

		public RewritingVisitor(ASTRewrite rw) {
			astRewrite = rw;
		}
		
		public ASTRewrite getRewrite() {
			return astRewrite;
		}
	}
}
