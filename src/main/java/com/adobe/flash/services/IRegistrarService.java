package com.adobe.flash.services;

/**
 * Declares the calls a client makes to a compiler-backed registrar, keyed by project folder name
 * and full file path, with every result passed back as a boolean or a String. Because results are
 * plain strings, the callers must agree on their format on both sides; the documented convention
 * is an empty string for "nothing at this offset", not null. The single-file and project-scoped
 * forms of getCompletionProposals, getContextInformation, proposalInserted and
 * getAutoImportProposal differ only by a leading String, so Java picks between them by argument
 * count; adding or reordering a String parameter on either form can silently route a call to the
 * other. The proposalIndex taken by proposalInserted and getAutoImportProposal has no meaning by
 * itself, so the client must first call getCompletionProposals for the same file and offset. Any
 * method added here must be implemented by every implementing class, unless it is given a default
 * body.
 */
public interface IRegistrarService {
	/**
	 * Initializes the service with the full disk path to the directory location of the user's workspace.
	 * 
	 * @param path
	 *            full format path for the user's workspace.
	 */
	void initWorkspaceLocation(String path);

	/**
	 * Sets the maximum number of files that can be openned in the output streams.
	 * 
	 * @param cap
	 *            new limit for the number of open files.
	 * 
	 */
	void setFileCap(int cap);

	/**
	 * @param folderName
	 *            The name of the project to check.
	 * 
	 * @returns Returns true if the project is registered. Otherwise, returns false.
	 * 
	 */
	boolean isProjectRegistered(String folderName);

	/**
	 * Updates or creates an entry for the given directory.
	 * 
	 * @param folderName
	 *            The name of the project to register. This is guaranteed to be unique.
	 * @param workspaceRootPath
	 *            The root path of the workspace.
	 * @param forceOverwrite
	 *            When true, an existing entry for this project will be overwritten. Otherwise, is a warning if
	 *            something is already registered under that name.
	 * 
	 * @returns Returns true if a new project is registered. Otherwise, returns false.
	 * 
	 */
	boolean loadProject(String folderName, String workspaceRootPath, boolean forceOverwrite);

	/**
	 * Unloads the given project
	 * 
	 * @param folderName
	 *            The name of the project to unload. This project should already be loaded.
	 * 
	 * 
	 * @returns Returns true if the project is unloaded. Otherwise, if the project had not already been loaded or there
	 *          was another error, returns false.
	 * 
	 */
	boolean unloadProject(String folderName);

	/**
	 * Deletes all associated information for this project.
	 * 
	 * @param folderName
	 *            The name of the project to delete.
	 * 
	 * @returns Returns true if the project is deleted properly. Otherwise, if the project had not already been loaded or
	 *          there was another error, returns false.
	 * 
	 */
	boolean deleteProject(String folderName);

	/**
	 * Notification that a project's structure or source files have been changed. A change may be added and/or delete of
	 * source files or changes to the project config like the fbs file.
	 * 
	 * @param folderName
	 *            The name of the project that was changed.
	 * @param projectInfoXML
	 *            If non-empty, then contains information about the updated associated library paths in Flash's .fbs
	 *            format. Otherwise, this is no changed to the fbs file.
	 * 
	 * @returns Returns true if the project is registered and updated. Otherwise, returns false.
	 * 
	 */
	boolean projectChanged(String folderName, String projectInfoXML);

	/**
	 * Tells the project manger than a source file was opened.
	 * 
	 * @param filePath
	 *            The full path of the file that was opened.
	 * @param folderName
	 *            The name of the project the file belongs to.
	 * @param createAsGhost
	 *            When true, the file is opened as a ghost file.
	 * 
	 * @returns Returns true if the file is opened. Otherwise, returns false.
	 * 
	 */
	boolean openFileInProject(String filePath, String folderName, boolean createAsGhost);

	/**
	 * Opens a single file instance of the Compiler.
	 * 
	 * @param filePath
	 *            The full path of the file that was openned.
	 * 
	 * @returns Returns true if the file is opened. Otherwise, returns false.
	 * 
	 */
	boolean openFile(String filePath);

	/**
	 * Closes a single file instance of the Compiler.
	 * 
	 * @param filePath
	 *            The full path of the file that was closed.
	 * 
	 * @returns Returns true if the file is closed. Otherwise, returns false.
	 * 
	 */
	boolean closeFile(String filePath);

	/**
	 * Lets the Compiler know that a new compilation unit should be created for this file to be used as the source file
	 * cache.
	 * 
	 * @param filePath
	 *            The full path of the file that was changed to disk.
	 * 
	 * @returns Returns true if the file is opened. Otherwise, returns false.
	 * 
	 */
	boolean diskFileChanged(String filePath);

	/**
	 * Notification that a file has been edited without saving the changes to disk. These are direct changes to the
	 * source managed by the source compilation unit and will be responsible for informing the refresh and indexing to
	 * dirty the index for this file.
	 * 
	 * @param filePath
	 *            The absolute path of the file that has been changed.
	 * @param textChanges
	 *            The information for how the file and the actual text changes.
	 * @returns Returns true if the file is registered and updated. Otherwise, returns false.
	 * 
	 */
	boolean openFileChanged(String filePath, String textChanges);

	/**
	 * Returns list of possible completions for the given position.
	 * 
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param coloring
	 *            When true, then an html fragment is returned
	 * @returns String that is a set of completions. Returns an empty string if the offset is not valid.
	 * 
	 */
	String getCompletionProposals(String filePath, int offset, boolean coloring);

	/**
	 * Returns set of context information for the given position.
	 * 
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param coloring
	 *            When true, then an html fragment is returned
	 * @returns String that is the context for the given offset. Returns an empty string if no context info.
	 * 
	 */
	String getContextInformation(String filePath, int offset, boolean coloring);

	/**
	 * Returns a set of text changed needed to fulfill the proposal. This assumes that the client has access to a copy
	 * of the proposal set
	 * 
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param proposalIndex
	 *            selected proposal index
	 * @returns TextChangeInfo document that has all the text changes necessary to fully complete these changes.
	 * 
	 */
	String proposalInserted(String filePath, int offset, int proposalIndex);

	/**
	 * Returns a set of text changed needed to the add missing import statement, if needed
	 * 
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param proposalIndex
	 *            selected proposal index
	 * @returns TextChangeInfo document that has all the text changes necessary to fully complete these changes.
	 * 
	 */
	String getAutoImportProposal(String filePath, int offset, int proposalIndex);

	/**
	 * Returns list of possible completions for the given position.
	 * 
	 * @param projectName
	 *            The project the file is associated with
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param coloring
	 *            When true, then an html fragment is returned
	 * @returns String that is the completion list. Returns an empty string if the offset is not valid.
	 * 
	 */
	String getCompletionProposals(String projectName, String filePath, int offset, boolean coloring);

	/**
	 * Returns fully qualified name for the given offset.
	 * 
	 * @param projectName
	 *            The project the file is associated with
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param coloring
	 *            When true, then an html fragment is returned
	 * @returns String that is the type for the given offset or an empty string if not a good offset
	 * 
	 */
	String getFullyQualifiedName(String projectName, String filePath, int offset, boolean coloring);

	/**
	 * Returns the help id for the given offset.
	 * 
	 * @param projectName
	 *            The project the file is associated with
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param mxml
	 *            When true, the file is an MXML file
	 * @returns String that is the help id for the given offset or an empty string if not a good offset
	 * 
	 */
	String getHelpId(String projectName, String filePath, int offset, boolean mxml);

	/**
	 * Returns set of context information for the given position.
	 * 
	 * @param projectName
	 *            The project the file is associated with
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param coloring
	 *            When true, then an html fragment is returned
	 * @returns String that is the context for the given offset. Returns an empty string if no context info.
	 * 
	 */
	String getContextInformation(String projectName, String filePath, int offset, boolean coloring);

	/**
	 * Notification that a proposal has been taken. Asks to add missed item
	 * 
	 * @param projectName
	 *            The project the file is associate with
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param proposalIndex
	 *            index of the selecte proposal
	 * @returns Returns proposed text changes
	 * 
	 */
	String proposalInserted(String projectName, String filePath, int offset, int proposalIndex);

	/**
	 * Retrieves auto exposed proposals based on use of fully qualified names
	 * 
	 * @param projectName
	 *            The project the file is associate with
	 * @param filePath
	 *            The full path of the file that was requested
	 * @param offset
	 *            The position of the entire text file
	 * @param proposalIndex
	 *            index of the selecte proposal
	 * @returns Returns proposed text changes
	 * 
	 */
	String getAutoImportProposal(String projectName, String filePath, int offset, int proposalIndex);

	/**
	 * Checks whether a statement's braces are balanced or overbalanced
	 * 
	 * @param statement
	 *            The statement
	 * @returns Returns true if the braces are balanced or overbalanced
	 * 
	 */
	boolean areBracesBalancedOrOverbalanced(String statement);

	/**
	 * Returns project referenced keywords and namepsaces. Namespaces are sorted as default, public, private, etc;
	 */
	String getProjectKeywords(String projectNameIdParm, String fileName);
}
