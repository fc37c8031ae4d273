/*
 * Runs a repository manager from the command line: it initializes on a folder, adds one zip, and
 * prints where the main file and its folder ended up.
 */
package fr.belmerix.gind.repository;

import java.io.File;
import java.util.Arrays;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

// The README's example, playing the caller: args are a repository folder, a zip, then the main file's extensions
public class Example {

	public static void main(String[] args) throws Exception {
		File zip = new File(args[1]);
		RepositoryManager manager = new RepositoryManager();
		manager.initialize(args[0]);
		// args[2] onward are the extensions, and the zip's file name doubles as the resource name.
		RepositoryManager.RepositoryResult result = manager.addResource(Arrays.asList(args).subList(2, args.length), zip.getName(), new DataHandler(new FileDataSource(zip)));
		System.out.println("Main file: " + result.getBpmnOrGem());
		System.out.println("Folder: " + result.getMainDirectory());
	}
}
