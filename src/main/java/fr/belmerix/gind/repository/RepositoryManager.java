/*
 * Keeps uploaded zip archives as unpacked directories under a root folder and finds the single
 * main file in each by extension. initialize must run first: it sets and creates the root, then
 * reads the trash file, an XML document whose child elements each name a directory to remove. It
 * deletes those directories and resets the file to an empty list. deleteResource only records a
 * name in the trash and undeleteResource removes that record, so real deletion happens at the next
 * initialize. Names from callers pass through resolveInRepository so that the paths built from
 * them stay inside the root.
 */
package fr.belmerix.gind.repository;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.ZipUtil;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipFile;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepositoryManager {

	private static final Logger LOG = LoggerFactory.getLogger(RepositoryManager.class.getName());

	/**
	 * Stays null until initialize runs; the public methods check it before touching the disk.
	 */
	private String repositoryPath = null;

	/**
	 * Set by initialize and clear; deleteResource and undeleteResource parse it, so they need one
	 * of those to have run.
	 */
	public File trash = null;
	
	public RepositoryManager() throws Exception {
	}

	public void initialize(String repositoryPath) throws Exception {
		this.repositoryPath = repositoryPath;
		if (this.repositoryPath == null) {
			this.repositoryPath = new File("../repoository").toString();
			LOG.info("Repository not defined in property so creation of repository at: " + this.repositoryPath);
		}
		new File(this.repositoryPath).mkdirs();
		
		// Set the trash file and delete resources marked as deleted
		trash = new File(this.repositoryPath, "trash");
		if (!trash.exists()) {
			trash.createNewFile();
			FileUtil.setContents(trash, "<dirs></dirs>");
		} else {
			Document doc = DOMUtil.getInstance().parse(trash);
			for (Element elmt : DOMUtil.getInstance().getElements(doc.getDocumentElement())) {
				// trash entries are elements named after the directory to delete
				String name = elmt.getNodeName();
				// Canonical form resolves any ".." in the entry name before the existence check.
				File dir = new File(this.repositoryPath, name).getCanonicalFile();
				if (dir.exists()) {
					FileUtil.deleteDirectory(dir);
					LOG.debug("Delete dir " + name +" as specified in trash file");
				}
			}
			// Resetting after the loop means each recorded entry is acted on only once.
			FileUtil.setContents(trash, "<dirs></dirs>");
		}
	}

	public File getRepository() throws Exception {
		if (repositoryPath == null) {
			return null;
		}
		return new File(repositoryPath);
	}

	/**
	 * Strips ".zip" from the name, so "order.zip" maps to directory "order". Returns null when
	 * that directory is absent and throws unless exactly one matching file exists.
	 */
	public RepositoryResult getResource(List<String> extensions, String zipName) throws Exception {
		File mainDirectory = resolveInRepository(zipName.replace(".zip", ""));
		if (mainDirectory.exists()) {
			File mainBpmnOrGem = findBpmnOrGem(extensions, mainDirectory);
			return new RepositoryResult(mainBpmnOrGem, mainDirectory);
		}
		return null;
	}

	public RepositoryResult addResource(List<String> extensions, String name, DataHandler dh) throws Exception {
		if (repositoryPath == null) {
			throw new Exception("Repository cannot be null!!! you must set this property in config file");
		}
		new File(repositoryPath).mkdirs();

		File outputDir = resolveInRepository(name.replace(".zip", ""));

		// The temporary archive is named from the name's hash, which may be negative, as in
		// "-42.zip".
		File zipFile = new File(repositoryPath, "" + name.hashCode() + ".zip");
		if (!zipFile.exists()) {
			zipFile.createNewFile();
		}
		// FileOutputStream truncates any earlier content before the data handler writes.
		try (OutputStream out = new FileOutputStream(zipFile)) {
			dh.writeTo(out);
		}

		LOG.info("Add new resource: " + name);

		// unzip
		outputDir.mkdirs();
		File mainDirectory = ZipUtil.unZip(new ZipFile(zipFile), outputDir);
		File mainBpmnOrGem = null;
		// With null extensions no lookup is done, and the result carries a null main file.
		if (extensions != null) {
			mainBpmnOrGem = findBpmnOrGem(extensions, mainDirectory);
		}

		// The archive is only needed for unpacking, so it is removed once extraction has finished.
		zipFile.delete();

		return new RepositoryResult(mainBpmnOrGem, mainDirectory);
	}

	/**
	 * Compares canonical paths, so "../x" resolves outside the root and is rejected.
	 * Path.startsWith matches whole name elements, so a sibling folder such as "/repo2" does not
	 * count as inside "/repo".
	 */
	private File resolveInRepository(String name) throws Exception {
		File base = new File(repositoryPath).getCanonicalFile();
		File target = new File(repositoryPath, name);
		if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new Exception("Invalid resource name: " + name);
		}
		return target;
	}

	/**
	 * Scans only the direct children, comparing each one's extension from FileUtil.getExtension
	 * with the list.
	 */
	private File findBpmnOrGem(List<String> extensions, File mainDirectory) throws Exception {
		File[] rscs = mainDirectory.listFiles(new FileFilter() {
			public boolean accept(File rsc) {
				if (extensions.contains(FileUtil.getExtension(rsc.toString()))) {
					return true;
				}
				return false;
			}
		});

		if (rscs.length == 0) {
			throw new Exception("Impossible to detect file in directory with these extensions: " + extensions);
		} else if (rscs.length > 1) {
			throw new Exception("Error: Several files with extensions '" + extensions + "' detected in bin directory: " + rscs);
		}

		return rscs[0];
	}

	public void deleteResource(String mainDirectory) throws Exception {
		if (repositoryPath != null) {
			File dir = new File(repositoryPath, mainDirectory);
			if (dir.exists()) {
				Document doc = DOMUtil.getInstance().parse(trash);
				List<Element> elmts = DOMUtil.getInstance().findElementsByNs(doc.getDocumentElement(), new QName(mainDirectory));
				if (elmts.isEmpty()) {
					// The directory name becomes an element name, so it must be a legal XML name
					// or createElementNS throws. The isEmpty check keeps duplicates out.
					Element elmt = doc.createElementNS("", mainDirectory);
					doc.getDocumentElement().appendChild(elmt);
					
					FileUtil.setContents(trash, XMLPrettyPrinter.print(doc));
				}
			}
		} 
	}

	public void undeleteResource(File mainDirectory) throws Exception {
		if (repositoryPath != null) {
			if (mainDirectory != null) {
				if (mainDirectory.exists()) {
					Document doc = DOMUtil.getInstance().parse(trash);
					// Entries are matched by the directory's last name component, and only the
					// first match is removed.
					List<Element> elmts = DOMUtil.getInstance().findElementsByNs(doc.getDocumentElement(), new QName(mainDirectory.getName()));
					if (!elmts.isEmpty()) {
						doc.getDocumentElement().removeChild(elmts.get(0));
						FileUtil.setContents(trash, XMLPrettyPrinter.print(doc));
					}
				}
			} 
		}
	}

	/**
	 * Deletes the whole tree, trash included, then recreates the root and an empty trash.
	 */
	public void clear() throws Exception {
		if (repositoryPath != null) {
			FileUtil.deleteDirectory(new File(repositoryPath));
			new File(repositoryPath).mkdirs();
			// Reset the trash
			trash = new File(repositoryPath, "trash");
			if (!trash.exists()) {
				trash.createNewFile();
				FileUtil.setContents(trash, "<dirs></dirs>");
			}
		}
	}

	/**
	 * Pairs the main file with its unpacked directory. As a non-static inner class, each instance
	 * belongs to a manager.
	 */
	public class RepositoryResult {
		File bpmnOrGem, mainDirectory;

		public RepositoryResult(File bpmnOrGem, File mainDirectory) {
			this.bpmnOrGem = bpmnOrGem;
			this.mainDirectory = mainDirectory;
		}

		public File getBpmnOrGem() {
			return bpmnOrGem;
		}

		public File getMainDirectory() {
			return mainDirectory;
		}
	}
}
