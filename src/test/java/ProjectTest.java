/*
 * Tests Project from source text to a running class. A class added as text is parsed, formatted,
 * rewritten through a visitor, compiled, loaded and then invoked by reflection. A second test
 * compiles a packaged class into a temporary folder with the system compiler. It then loads that
 * class through a CompilerSupport file manager that was given the folder as its second argument.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.eclipse.jdt.core.dom.StringLiteral;
import org.junit.jupiter.api.Test;

class ProjectTest {

	@Test
	void parseFormatRewriteCompileAndLoad() throws Exception {
		Project project = new Project();
		Project.SourceFile sf = project.addClass("Greeter",
				"public class Greeter { public static String greet() { "
						+ "return \"Hi \" + new gdi.util.math.Vec2D(3, 4).length(); } }");
		// The given source declares one top-level type, so the parse result must list exactly one.
		assertEquals(1, sf.parse().types().size());

		assertTrue(sf.format());
		// Formatting must put the method on its own line, indented by one tab. The whole source is
		// the failure message, so a mismatch shows the formatted text.
		assertTrue(sf.getSource().contains("\n\tpublic static String greet() {\n"), sf.getSource());

		project.applyVisitor("Greeter", new Project.RewritingVisitor() {
			@Override
			public boolean visit(StringLiteral node) {
				StringLiteral hello = node.getAST().newStringLiteral();
				hello.setLiteralValue("Hello ");
				// The replacement goes through the visitor's rewrite. Returning false skips the
				// children of the replaced literal.
				getRewrite().replace(node, hello, null);
				return false;
			}
		});
		assertTrue(sf.getSource().contains("\"Hello \""), sf.getSource());

		project.compile();
		Class<?> greeter = project.loadClass("Greeter");
		// The rewritten literal "Hello " is joined with Vec2D(3, 4).length(), which must be 5.0.
		assertEquals("Hello 5.0", greeter.getMethod("greet").invoke(null));
		// A class that was never added yields null rather than an exception.
		assertNull(project.loadClass("Missing"));

		// a file given by a bare name lies in the working folder
		Project bare = new Project();
		bare.addClass("Counter", new File("Counter.java"));
		assertArrayEquals(new String[] { new File("").getAbsolutePath() }, bare.getAbsolutePaths());
	}

	@Test
	void loadsAPackagedClassFromTheClassPath() throws Exception {
		Path dir = Files.createTempDirectory("cp");
		Path src = Files.writeString(dir.resolve("Packed.java"), "package pk; public class Packed {}");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		CompilerSupport.InMemoryFileManager manager = new CompilerSupport.InMemoryFileManager(
				CompilerSupport.getCompiler().getStandardFileManager(null, null, null), dir.toString());
		assertEquals("pk.Packed", manager.getClassLoader().loadClass("pk.Packed").getName());
	}
}
