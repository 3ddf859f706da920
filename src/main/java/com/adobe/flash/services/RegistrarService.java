/*
 * Answers code-assistance queries for ActionScript sources kept in memory: projects map a name to
 * its folders, and files map a path to its current text, which edits and disk reloads update. Each
 * query rescans the open file, then every .as and .mxml file under the project's folders, with one
 * regex to build a list of declarations, and answers from that list and the keyword list.
 * getCompletionProposals records its sorted proposals with the file and offset. proposalInserted
 * and getAutoImportProposal answer only for that same file and offset, so they must follow it.
 * Edits come in, and insertions go out, as textChanges XML documents.
 */
package com.adobe.flash.services;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;
import java.util.regex.*;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;
import org.xml.sax.InputSource;

/**
 * Keeps projects and open files in memory; a light scanner, not a compiler, finds the declarations.
 */
public class RegistrarService implements IRegistrarService {
	/**
	 * The ActionScript 3 keywords, then the four namespaces.
	 */
	private static final List<String> WORDS = Arrays.asList(("as break case catch class const continue default delete do "
			+ "dynamic each else extends false final finally for function get if implements import in include instanceof "
			+ "interface is namespace native new null override package return set static super switch this throw true try "
			+ "typeof use var void while with public private protected internal").split(" "));

	/**
	 * One declaration: its kind, its name, and a function's parameters and type.
	 */
	private static final Pattern DECLARATION = Pattern.compile("(?<!use\\s)\\b(package|class|interface|function|var|const"
			+ "|namespace|import)\\s+(?:[gs]et\\s+(?=[\\w$]+\\s*\\())?([\\w$]+(?:\\.[\\w$]+)*)(?![\\w$.])"
			+ "(?:\\s*\\(([^)]*)\\)(?:\\s*:\\s*([\\w$.*<>]+))?)?");

	/**
	 * The package of a source, and the brace that opens its block.
	 */
	private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*([\\w$.]*)\\s*\\{");

	/**
	 * A registered project: its own folder, then its library paths; its open files.
	 */
	private static class Project {
		/**
		 * Index 0 is the project's own folder under the root; projectChanged keeps it and replaces
		 * everything after it with library paths.
		 */
		List<String> folders = new ArrayList<>();
		/**
		 * Set on creation and by every loadProject call, and cleared by unloadProject; an unloaded
		 * project stays registered but opens no files and adds no folders to scope.
		 */
		boolean loaded = true;
		/**
		 * Paths opened through openFileInProject, so unloadProject can drop exactly those from the
		 * shared files map.
		 */
		Set<String> files = new HashSet<>();
	}

	private String workspace;
	/**
	 * open refuses a path not yet open once this many files are open; reopening a path that is
	 * already open is never refused.
	 */
	private int fileCap = Integer.MAX_VALUE;
	private final Map<String, Project> projects = new HashMap<>();

	/**
	 * The current text of each open file, by its path.
	 */
	private final Map<String, String> files = new HashMap<>();

	/**
	 * The latest completion proposals by qualified name, for lastKey's file and offset, and where their prefix starts.
	 */
	private List<String> lastProposals;
	private String lastKey;
	private int lastStart;

	public void initWorkspaceLocation(String path) {
		workspace = path;
	}

	public void setFileCap(int cap) {
		fileCap = cap;
	}

	public boolean isProjectRegistered(String folderName) {
		return projects.containsKey(folderName);
	}

	public boolean loadProject(String folderName, String workspaceRootPath, boolean forceOverwrite) {
		// A null or empty root falls back to the workspace set by initWorkspaceLocation.
		String root = workspaceRootPath == null || workspaceRootPath.isEmpty() ? workspace : workspaceRootPath;
		Project project = projects.get(folderName);
		// With forceOverwrite an existing project is replaced by a new Project holding only its
		// own folder, so library paths set by projectChanged are dropped.
		boolean fresh = project == null || forceOverwrite;
		if (fresh) {
			projects.put(folderName, project = new Project());
			project.folders.add(Paths.get(root, folderName).toString());
		} else
			Logger.getLogger(getClass().getName()).warning("Project already registered: " + folderName);
		// This runs on both branches, so loading an unloaded project returns false yet makes it
		// usable again.
		project.loaded = true;
		return fresh;
	}

	public boolean unloadProject(String folderName) {
		Project project = projects.get(folderName);
		if (project == null || !project.loaded)
			return false;
		// Only files opened through this project leave the map; files opened with openFile stay
		// open.
		files.keySet().removeAll(project.files);
		project.files.clear();
		project.loaded = false;
		return true;
	}

	public boolean deleteProject(String folderName) {
		// Short-circuits: for an already unloaded project unloadProject returns false, so the
		// project is not removed until it is loaded again.
		return unloadProject(folderName) && projects.remove(folderName) != null;
	}

	public boolean projectChanged(String folderName, String projectInfoXML) {
		Project project = projects.get(folderName);
		if (project == null)
			return false;
		if (projectInfoXML.isEmpty())
			return true;
		try {
			// Keeps only the own folder and appends each libraryPath element's path attribute;
			// folders is assigned only after parsing succeeds, so malformed XML leaves the old
			// paths in place.
			List<String> paths = new ArrayList<>(project.folders.subList(0, 1));
			NodeList nodes = parse(projectInfoXML).getElementsByTagName("libraryPath");
			for (int i = 0; i < nodes.getLength(); i++)
				paths.add(((Element) nodes.item(i)).getAttribute("path"));
			project.folders = paths;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean openFileInProject(String filePath, String folderName, boolean createAsGhost) {
		Project project = projects.get(folderName);
		// The file joins the project only after open succeeds, so a refused open records nothing.
		if (project == null || !project.loaded || !open(filePath, createAsGhost))
			return false;
		project.files.add(filePath);
		return true;
	}

	public boolean openFile(String filePath) {
		return open(filePath, false);
	}

	private boolean open(String filePath, boolean ghost) {
		// Only a path not yet open counts against the cap; e.g. with fileCap 2 and two files open,
		// a third path is refused.
		if (!files.containsKey(filePath) && files.size() >= fileCap)
			return false;
		String text = read(filePath);
		// A ghost that can't be read opens as empty text; a normal file that can't be read is
		// refused.
		if (text == null && !ghost)
			return false;
		files.put(filePath, text == null ? "" : text);
		return true;
	}

	public boolean closeFile(String filePath) {
		return files.remove(filePath) != null;
	}

	public boolean diskFileChanged(String filePath) {
		// Only open files are reread; an unreadable one keeps its old text and returns false.
		String text = files.containsKey(filePath) ? read(filePath) : null;
		if (text == null)
			return false;
		files.put(filePath, text);
		return true;
	}

	public boolean openFileChanged(String filePath, String textChanges) {
		if (!files.containsKey(filePath))
			return false;
		StringBuilder text = new StringBuilder(files.get(filePath));
		try {
			NodeList changes = parse(textChanges).getElementsByTagName("change");
			// Each change's offset applies to the text left by the changes before it: on "var x;",
			// offset 4 length 1 "abc" gives "var abc;", then offset 7 length 0 ":int" gives "var
			// abc:int;".
			for (int i = 0; i < changes.getLength(); i++) {
				Element change = (Element) changes.item(i);
				int offset = Integer.parseInt(change.getAttribute("offset"));
				int end = offset + Integer.parseInt(change.getAttribute("length"));
				// An end past the text, or any parse or number error, returns before the put
				// below, so the stored text keeps none of the batch.
				if (end > text.length())
					return false;
				text.replace(offset, end, change.getTextContent());
			}
		} catch (Exception e) {
			return false;
		}
		files.put(filePath, text.toString());
		return true;
	}

	/**
	 * These overloads pass a null project, so scope holds only the file's own declarations.
	 */
	public String getCompletionProposals(String filePath, int offset, boolean coloring) {
		return getCompletionProposals(null, filePath, offset, coloring);
	}

	public String getContextInformation(String filePath, int offset, boolean coloring) {
		return getContextInformation(null, filePath, offset, coloring);
	}

	public String proposalInserted(String filePath, int offset, int proposalIndex) {
		return proposalInserted(null, filePath, offset, proposalIndex);
	}

	public String getAutoImportProposal(String filePath, int offset, int proposalIndex) {
		return getAutoImportProposal(null, filePath, offset, proposalIndex);
	}

	public String getCompletionProposals(String projectName, String filePath, int offset, boolean coloring) {
		if (!valid(filePath, offset))
			return "";
		// E.g. in "var shape" with the offset just after the "s", start points at that "s" and the
		// prefix is "s".
		int start = start(files.get(filePath), offset);
		String prefix = files.get(filePath).substring(start, offset);
		TreeMap<String, String> found = new TreeMap<>();
		// Keys are simple names and values full names; keywords go in first, a class, interface or
		// import replaces any entry with the same simple name, and other declarations only fill
		// names still free.
		for (String word : WORDS)
			found.put(word, word);
		for (String[] declaration : scope(projectName, filePath))
			if (isType(declaration) || !found.containsKey(simple(declaration[1])))
				found.put(simple(declaration[1]), declaration[1]);
		found.keySet().removeIf(name -> !name.startsWith(prefix));
		// TreeMap order makes proposal index i the i-th line returned, and these full names are
		// what proposalInserted and getAutoImportProposal work from.
		lastProposals = new ArrayList<>(found.values());
		lastKey = filePath + "@" + offset;
		lastStart = start;
		return format(found.keySet(), coloring);
	}

	public String getFullyQualifiedName(String projectName, String filePath, int offset, boolean coloring) {
		return format(Arrays.asList(qualifiedName(projectName, filePath, offset)), coloring);
	}

	public String getHelpId(String projectName, String filePath, int offset, boolean mxml) {
		String name = qualifiedName(projectName, filePath, offset);
		// A type's qualified name wins; otherwise, for non-MXML, a keyword under the offset is its
		// own help id, and anything else gives "".
		if (!name.isEmpty() || mxml || !valid(filePath, offset))
			return name;
		name = word(files.get(filePath), offset);
		return WORDS.contains(name) ? name : "";
	}

	public String getContextInformation(String projectName, String filePath, int offset, boolean coloring) {
		if (!valid(filePath, offset))
			return "";
		String text = files.get(filePath);
		// Scans back from the offset for the '(' not closed before it, counting each ')' passed;
		// in "new Shape(size(2), " the inner pair cancels and the scan stops at the '(' after
		// Shape.
		int open = offset - 1, depth = 0;
		for (; open >= 0; open--)
			if (text.charAt(open) == ')')
				depth++;
			else if (text.charAt(open) == '(' && depth-- == 0)
				break;
		if (open < 0)
			return "";
		// The identifier just before that '(' is the callee; only a declaration with a parameter
		// list and exactly that name supplies the signature.
		String name = text.substring(start(text, open), open);
		for (String[] declaration : scope(projectName, filePath))
			if (declaration[2] != null && declaration[1].equals(name))
				return format(Arrays.asList(declaration[2]), coloring);
		return "";
	}

	public String proposalInserted(String projectName, String filePath, int offset, int proposalIndex) {
		if (!proposed(filePath, offset, proposalIndex))
			return "";
		// Replaces the typed prefix, from lastStart to the offset, with the proposal's simple
		// name; a one-letter prefix gives length 1.
		return change(lastStart, offset - lastStart, simple(lastProposals.get(proposalIndex)));
	}

	public String getAutoImportProposal(String projectName, String filePath, int offset, int proposalIndex) {
		if (!proposed(filePath, offset, proposalIndex))
			return "";
		String name = lastProposals.get(proposalIndex), text = files.get(filePath);
		Matcher block = PACKAGE.matcher(text);
		boolean inPackage = block.find();
		int dot = name.lastIndexOf('.');
		// No import is proposed for a name without a dot, for one in the file's own package, or
		// for one an import statement already names exactly.
		if (dot < 0 || name.substring(0, dot).equals(inPackage ? block.group(1) : "")
				|| Pattern.compile("\\bimport\\s+" + Pattern.quote(name) + "\\s*;").matcher(text).find())
			return "";
		String line = "\timport " + name + ";";
		// Inside a package the line goes just after its opening brace; "package b {" ends at 11,
		// so "\n\timport a.Shape;" is inserted at 11; without a package it goes at the very top.
		return inPackage ? change(block.end(), 0, "\n" + line) : change(0, 0, line + "\n");
	}

	public boolean areBracesBalancedOrOverbalanced(String statement) {
		// Removes double- and single-quoted literals, escapes included, so braces inside strings
		// aren't counted.
		String code = statement.replaceAll("\"(\\\\.|[^\"\\\\])*\"|'(\\\\.|[^'\\\\])*'", "");
		// Each side is the length minus one brace kind, so this holds exactly when '}' occurs at
		// least as often as '{'; e.g. "{ }}" gives 2 <= 3, true.
		return code.replace("}", "").length() <= code.replace("{", "").length();
	}

	public String getProjectKeywords(String projectNameIdParm, String fileName) {
		if (!files.containsKey(fileName))
			return "";
		Set<String> namespaces = new TreeSet<>();
		// Namespaces come only from declarations, so names after "use namespace", which
		// DECLARATION skips, add none; the TreeSet sorts them and drops duplicates.
		for (String[] declaration : scope(projectNameIdParm, fileName))
			if (declaration[0].equals("namespace"))
				namespaces.add(declaration[1]);
		String words = String.join("\n", WORDS);
		for (String namespace : namespaces)
			words += "\n" + namespace;
		return words;
	}

	private boolean valid(String filePath, int offset) {
		return files.containsKey(filePath) && offset >= 0 && offset <= files.get(filePath).length();
	}

	private boolean proposed(String filePath, int offset, int proposalIndex) {
		// lastKey is compared first, so lastProposals, null before any completion call, is read
		// only after a call has set it.
		return (filePath + "@" + offset).equals(lastKey) && proposalIndex >= 0 && proposalIndex < lastProposals.size();
	}

	private String qualifiedName(String projectName, String filePath, int offset) {
		if (!valid(filePath, offset))
			return "";
		String word = word(files.get(filePath), offset);
		// The open file's declarations come first, so its own types win over a type with the same
		// simple name elsewhere.
		for (String[] declaration : scope(projectName, filePath))
			if (isType(declaration) && simple(declaration[1]).equals(word))
				return declaration[1];
		return "";
	}

	/**
	 * The declarations of the open file and, when the project is loaded, of every source under its folders, each once.
	 */
	private List<String[]> scope(String projectName, String filePath) {
		// Insertion order puts the open file first; computeIfAbsent keeps each path once and
		// prefers an open file's current text to its disk copy.
		Map<String, String> sources = new LinkedHashMap<>();
		sources.put(filePath, files.get(filePath));
		Project project = projects.get(projectName);
		if (project != null && project.loaded) {
			for (String root : project.folders)
				try (Stream<Path> paths = Files.walk(Paths.get(root))) {
					// Walks each folder recursively in sorted path order, taking .as and .mxml
					// files; an unreadable file is left out, since computeIfAbsent stores no null.
					paths.map(Path::toString).filter(path -> path.matches(".*\\.(as|mxml)")).sorted().forEach(
							path -> sources.computeIfAbsent(path, key -> files.containsKey(key) ? files.get(key) : read(key)));
				} catch (IOException e) {
					// a missing folder adds nothing
				}
		}
		List<String[]> declarations = new ArrayList<>();
		for (String text : sources.values()) {
			// The package prefix restarts for each source and qualifies each class or interface
			// after it, e.g. "a.Shape".
			String prefix = "";
			for (Matcher m = DECLARATION.matcher(text); m.find();) {
				String kind = m.group(1), name = m.group(2);
				if (kind.equals("package"))
					prefix = name + ".";
				else
					declarations.add(new String[] { kind, kind.matches("class|interface") ? prefix + name : name,
							m.group(3) == null ? null : name + "(" + m.group(3) + ")" + (m.group(4) == null ? "" : ":" + m.group(4)) });
			}
		}
		return declarations;
	}

	private static boolean isType(String[] declaration) {
		return declaration[0].matches("class|interface|import");
	}

	private static String simple(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Where the identifier that ends at offset begins.
	 */
	private static int start(String text, int offset) {
		// E.g. in "new Sha" with offset 7, the loop backs over "Sha" and returns 4.
		while (offset > 0 && Character.isJavaIdentifierPart(text.charAt(offset - 1)))
			offset--;
		return offset;
	}

	/**
	 * The identifier around offset.
	 */
	private static String word(String text, int offset) {
		int end = offset;
		// Also extends forward over identifier characters, so an offset inside "Shape" still
		// yields the whole word.
		while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end)))
			end++;
		return text.substring(start(text, offset), end);
	}

	/**
	 * One item a line, or with coloring an HTML fragment, keywords and namespaces in bold.
	 */
	private static String format(Iterable<String> items, boolean coloring) {
		StringJoiner joined = new StringJoiner(coloring ? "<br>" : "\n");
		for (String item : items)
			joined.add(!coloring ? item : WORDS.contains(item) ? "<b>" + escape(item) + "</b>" : escape(item));
		return joined.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A TextChangeInfo document with one change.
	 */
	private static String change(int offset, int length, String text) {
		return "<textChanges><change offset=\"" + offset + "\" length=\"" + length + "\">" + escape(text)
				+ "</change></textChanges>";
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}

	/**
	 * The file's text as UTF-8, or null when it can't be read.
	 */
	private static String read(String path) {
		try {
			// Any IOException, a missing file included, gives null, which open, diskFileChanged
			// and scope each treat as unreadable.
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
