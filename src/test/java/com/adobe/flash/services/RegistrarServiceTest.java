/*
 * Tests RegistrarService against a temporary tree: project p holds a/Shape.as and b/Main.as, while
 * lib/c/Circle.as stays out of scope until projectChanged adds lib as a library path. Each test
 * starts from openMain, which loads p with the temporary root as workspace and opens Main.as in
 * it; offsets come from indexOf on the same strings written to disk.
 */
package com.adobe.flash.services;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrarServiceTest {
	/**
	 * zeta follows "use", so DECLARATION skips it, and the call Shape(size(2), ...) feeds the
	 * context-information test.
	 */
	private static final String MAIN = "package b {\nnamespace mine;\nuse namespace zeta;\n"
			+ "var shape = new Shape(size(2), \"{\");\nvar ring:Circle;\n}";
	/**
	 * Package a holds namespace beta, class Shape, a function Shape(sides:int) and function scale.
	 */
	private static final String SHAPE = "package a {\nnamespace beta;\nclass Shape {\nfunction Shape(sides:int) {}\n"
			+ "static function scale(n:Number):Number {}\n}}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final RegistrarService registrar = new RegistrarService();

	private String main;

	private String write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	/**
	 * Loads project p, holding b/Main.as and a/Shape.as, and opens Main.
	 */
	@Before
	public void openMain() throws IOException {
		write("p/a/Shape.as", SHAPE);
		write("lib/c/Circle.as", "package c { class Circle {} }");
		main = write("p/b/Main.as", MAIN);
		registrar.initWorkspaceLocation(folder.getRoot().getPath());
		registrar.loadProject("p", null, false);
		registrar.openFileInProject(main, "p", false);
	}

	@Test
	public void projectLifecycle() {
		// A second load returns false, force replaces, delete fails on an unloaded project and
		// succeeds once a plain load marks it loaded again.
		assertTrue(registrar.loadProject("q", null, false));
		assertFalse(registrar.loadProject("q", "", false));
		assertTrue(registrar.loadProject("q", "", true));
		assertTrue(registrar.unloadProject("q"));
		assertFalse(registrar.deleteProject("q"));
		assertTrue(registrar.isProjectRegistered("q"));
		assertFalse(registrar.loadProject("q", null, false));
		assertTrue(registrar.deleteProject("q"));
		assertFalse(registrar.isProjectRegistered("q"));
		assertFalse(registrar.unloadProject("q"));
	}

	@Test
	public void projectChanged() {
		assertFalse(registrar.projectChanged("q", ""));
		assertTrue(registrar.projectChanged("p", ""));
		// Truncated XML fails to parse and returns false.
		assertFalse(registrar.projectChanged("p", "<project><libraryPath"));
	}

	@Test
	public void openAndClose() throws IOException {
		String a = write("a.as", "a"), ghost = folder.getRoot() + "/ghost.as";
		assertFalse(registrar.openFile(ghost));
		assertFalse(registrar.openFileInProject(a, "q", false));
		assertFalse(registrar.openFileInProject(ghost, "p", false));
		assertTrue(registrar.openFileInProject(ghost, "p", true));
		// Main and the ghost are open, so cap 2 refuses a until the ghost closes.
		registrar.setFileCap(2);
		assertFalse(registrar.openFile(a));
		assertTrue(registrar.closeFile(ghost));
		assertFalse(registrar.closeFile(ghost));
		assertTrue(registrar.openFile(a));
		// Unloading p closes Main, opened through p, but not a, opened with openFile.
		registrar.unloadProject("p");
		assertFalse(registrar.closeFile(main));
		assertTrue(registrar.closeFile(a));
	}

	@Test
	public void editsAndDiskReload() throws IOException {
		String a = write("a.as", "var x;");
		registrar.openFile(a);
		// The second change's offset 7 applies to "var abc;" from the first, giving "var
		// abc:int;".
		assertTrue(registrar.openFileChanged(a, "<textChanges><change offset=\"4\" length=\"1\">abc</change>"
				+ "<change offset=\"7\" length=\"0\">:int</change></textChanges>"));
		assertEquals("abc", registrar.getCompletionProposals(a, 7, false));
		// The 99-length change fails after "y" was applied; the offset-13 query below coming back
		// empty shows the text stayed the 12-character "var abc:int;".
		assertFalse(registrar.openFileChanged(a, "<textChanges><change offset=\"0\" length=\"0\">y</change>"
				+ "<change offset=\"0\" length=\"99\"/></textChanges>"));
		assertFalse(registrar.openFileChanged(a, "<textChanges><change"));
		assertEquals("", registrar.getCompletionProposals(a, 13, false));
		// Rereads "var x;" from disk, discarding the edits.
		assertTrue(registrar.diskFileChanged(a));
		assertEquals("x", registrar.getCompletionProposals(a, 5, false));
	}

	@Test
	public void completionProposals() {
		int offset = MAIN.indexOf("shape") + 1;
		// Prefix "s" matches keywords set, static, super, switch and var shape; only with project
		// p does scale from Shape.as join, and coloring bolds only the keywords.
		assertEquals("set\nshape\nstatic\nsuper\nswitch", registrar.getCompletionProposals(main, offset, false));
		assertEquals("scale<br><b>set</b><br>shape<br><b>static</b><br><b>super</b><br><b>switch</b>",
				registrar.getCompletionProposals("p", main, offset, true));
		assertEquals("", registrar.getCompletionProposals("p", main, 99, false));
	}

	@Test
	public void proposalInserted() {
		int offset = MAIN.indexOf("Shape") + 1;
		// Returns "" because no completion call has yet been made at this offset.
		assertEquals("", registrar.proposalInserted("p", main, offset, 0));
		assertEquals("Shape", registrar.getCompletionProposals("p", main, offset, false));
		assertEquals("<textChanges><change offset=\"" + (offset - 1) + "\" length=\"1\">Shape</change></textChanges>",
				registrar.proposalInserted("p", main, offset, 0));
	}

	@Test
	public void autoImportProposal() {
		String shape = folder.getRoot() + "/p/a/Shape.as";
		int offset = MAIN.indexOf("Shape") + 1;
		registrar.getCompletionProposals("p", main, offset, false);
		String change = registrar.getAutoImportProposal("p", main, offset, 0);
		// "package b {" ends at 11 and a.Shape is outside package b, so the import goes there.
		assertEquals("<textChanges><change offset=\"11\" length=\"0\">\n\timport a.Shape;</change></textChanges>", change);
		registrar.openFileChanged(main, change);
		// The inserted line is 17 characters, so offset + 17 is the same spot; the import now
		// exists, so nothing is proposed.
		registrar.getCompletionProposals("p", main, offset + 17, false);
		assertEquals("", registrar.getAutoImportProposal("p", main, offset + 17, 0));
		registrar.openFileInProject(shape, "p", false);
		// Offset 35 follows the "S" of "class Shape" in Shape.as, whose own package a makes an
		// import needless.
		registrar.getCompletionProposals("p", shape, 35, false);
		assertEquals("", registrar.getAutoImportProposal("p", shape, 35, 0));
	}

	@Test
	public void contextInformation() {
		// From the opening quote, the scan skips the closed size(2) and stops at Shape's '(',
		// matching the function Shape signature.
		assertEquals("Shape(sides:int)", registrar.getContextInformation("p", main, MAIN.indexOf("\"{"), false));
		assertEquals("", registrar.getContextInformation("p", main, MAIN.indexOf("ring"), false));
	}

	@Test
	public void qualifiedNameAndHelpId() {
		int shape = MAIN.indexOf("Shape") + 2, var = MAIN.indexOf("var") + 1;
		assertEquals("a.Shape", registrar.getFullyQualifiedName("p", main, shape, false));
		assertEquals("a.Shape", registrar.getHelpId("p", main, shape, true));
		assertEquals("var", registrar.getHelpId("p", main, var, false));
		assertEquals("", registrar.getHelpId("p", main, var, true));
		assertEquals("", registrar.getHelpId("p", main, MAIN.indexOf("ring"), false));
	}

	@Test
	public void bracesInStringLiterals() {
		// The quoted "{" is removed, leaving one '{' against two '}'.
		assertTrue(registrar.areBracesBalancedOrOverbalanced("if (a) { s = \"{\"; }}"));
		assertFalse(registrar.areBracesBalancedOrOverbalanced("{ s = '}';"));
	}

	@Test
	public void projectKeywords() {
		// Namespaces follow the keywords in sorted order, beta from Shape.as before mine; zeta is
		// absent.
		assertTrue(registrar.getProjectKeywords("p", main).endsWith("\nwith\npublic\nprivate\nprotected\ninternal\nbeta\nmine"));
	}

	@Test
	public void libraryPathFromProjectChanged() {
		int circle = MAIN.indexOf("Circle");
		assertEquals("", registrar.getFullyQualifiedName("p", main, circle, false));
		// Adding lib as a library path brings Circle.as into scope.
		registrar.projectChanged("p", "<project><libraryPath path=\"" + folder.getRoot() + "/lib\"/></project>");
		assertEquals("c.Circle", registrar.getFullyQualifiedName("p", main, circle, false));
	}
}
