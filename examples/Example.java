/*
 * Loads a project, opens one of its files and prints each code-assistance answer at an offset; the
 * arguments are workspace, project folder, file path, offset and an optional proposal index.
 */
import com.adobe.flash.services.RegistrarService;

/**
 * Prints the code-assistance answers at an offset of a project's file.
 */
public class Example {
	public static void main(String[] args) {
		RegistrarService registrar = new RegistrarService();
		registrar.initWorkspaceLocation(args[0]);
		registrar.loadProject(args[1], null, false);
		registrar.openFileInProject(args[2], args[1], false);
		int offset = Integer.parseInt(args[3]), index = args.length > 4 ? Integer.parseInt(args[4]) : 0;
		// Left-to-right evaluation runs getCompletionProposals first, and proposalInserted and
		// getAutoImportProposal answer only for the file and offset of the latest completion call.
		System.out.println("Completion proposals:\n" + registrar.getCompletionProposals(args[1], args[2], offset, false)
				+ "\nContext information: " + registrar.getContextInformation(args[1], args[2], offset, false)
				+ "\nFully qualified name: " + registrar.getFullyQualifiedName(args[1], args[2], offset, false)
				+ "\nInsertion: " + registrar.proposalInserted(args[1], args[2], offset, index)
				+ "\nAuto-import: " + registrar.getAutoImportProposal(args[1], args[2], offset, index));
	}
}
