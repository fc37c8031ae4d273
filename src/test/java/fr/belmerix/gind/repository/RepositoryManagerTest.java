/*
 * Tests RepositoryManager in a fresh temporary folder per test. add packs entries into a real zip
 * for addResource, and the assertions read the unpacked files and the trash file directly. The
 * trash file lists folders marked by deleteResource, which stay on disk until a later initialize
 * removes them.
 */
package fr.belmerix.gind.repository;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import fr.belmerix.gind.repository.RepositoryManager.RepositoryResult;

public class RepositoryManagerTest {

	/**
	 * A zip must hold exactly one file with one of these extensions.
	 */
	private static final List<String> EXTENSIONS = Arrays.asList("bpmn", "gem");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File repo;
	private File trash;
	private RepositoryManager manager;

	@Before
	public void setUp() throws Exception {
		// repo is not created here; initialize must create it together with the trash file.
		repo = new File(tmp.getRoot(), "repo");
		trash = new File(repo, "trash");
		manager = new RepositoryManager();
		manager.initialize(repo.getPath());
	}

	// Adds a zip of the entries under the name; each file holds its own name, names ending in "/" are folders
	private RepositoryResult add(String name, String... entries) throws Exception {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Folder entries carry no data, so a folder is checked by isDirectory and a file
				// by its text.
				if (!entry.endsWith("/")) {
					out.write(entry.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return manager.addResource(EXTENSIONS, name, new DataHandler(new FileDataSource(zip)));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void assertFails(String message, ThrowingRunnable call) {
		assertTrue(assertThrows(Exception.class, call).getMessage().startsWith(message));
	}

	@Test
	public void initializeCreatesRepositoryWithEmptyTrash() throws Exception {
		assertEquals(repo, manager.getRepository());
		assertEquals("<dirs></dirs>", read(trash));
	}

	@Test
	public void addResourceUnpacksZipAndFindsMainFile() throws Exception {
		RepositoryResult result = add("order.zip", "order.bpmn", "docs/", "lib/a.txt");
		File dir = new File(repo, "order");
		assertEquals(dir, result.getMainDirectory());
		assertEquals(new File(dir, "order.bpmn"), result.getBpmnOrGem());
		assertTrue(new File(dir, "docs").isDirectory());
		assertEquals("lib/a.txt", read(new File(dir, "lib/a.txt")));
		// Only the unpacked folder and the trash file sit in the repository.
		assertEquals(2, repo.list().length);
	}

	@Test
	public void addResourceRejectsMissingOrSeveralMainFilesNoRepositoryAndEscapingName() throws Exception {
		assertFails("Impossible to detect", () -> add("none.zip", "a.txt"));
		assertFails("Error: Several files", () -> add("several.zip", "a.bpmn", "b.gem"));
		// A name that would climb out of the repository must be refused.
		assertFails("Invalid resource name", () -> add("../x.zip", "x.bpmn"));
		// Counts this process's open file descriptors through /proc, which exists only on Linux,
		// to check that a failed copy closes what it opened.
		int open = new File("/proc/self/fd").list().length;
		// This DataHandler throws on writeTo, and its message must reach the caller at the start
		// of the thrown exception.
		assertFails("dropped", () -> manager.addResource(EXTENSIONS, "x.zip", new DataHandler("", "text/plain") {
			public void writeTo(OutputStream out) throws IOException {
				throw new IOException("dropped");
			}
		}));
		assertEquals(open, new File("/proc/self/fd").list().length);
		// A manager that was never initialized has no repository.
		manager = new RepositoryManager();
		assertFails("Repository cannot be null", () -> add("x.zip", "x.bpmn"));
	}

	@Test
	public void getResourceGivesAddedResourceOrNull() throws Exception {
		RepositoryResult added = add("order.zip", "order.bpmn");
		RepositoryResult got = manager.getResource(EXTENSIONS, "order.zip");
		assertEquals(added.getBpmnOrGem(), got.getBpmnOrGem());
		assertEquals(added.getMainDirectory(), got.getMainDirectory());
		assertNull(manager.getResource(EXTENSIONS, "other.zip"));
	}

	@Test
	public void deleteResourceIsCarriedOutByNextInitialize() throws Exception {
		add("order.zip", "order.bpmn");
		add("keep.zip", "keep.gem");
		manager.deleteResource("order");
		manager.deleteResource("order");
		// Splitting with limit -1 gives one more piece than there are marks, so 2 means two
		// deletes stored the mark once.
		assertEquals(2, read(trash).split("<order/>", -1).length);
		// Deleting only marks the folder.
		assertTrue(new File(repo, "order").exists());
		// A separate manager on the same path carries out the pending deletions, so the marks are
		// read back from disk.
		new RepositoryManager().initialize(repo.getPath());
		assertFalse(new File(repo, "order").exists());
		assertTrue(new File(repo, "keep").exists());
		assertEquals("<dirs></dirs>", read(trash));
	}

	@Test
	public void undeleteResourceTakesTheMarkAway() throws Exception {
		RepositoryResult added = add("order.zip", "order.bpmn");
		manager.deleteResource("order");
		// undeleteResource takes the folder File, not the name that was used to delete it.
		manager.undeleteResource(added.getMainDirectory());
		new RepositoryManager().initialize(repo.getPath());
		assertTrue(added.getMainDirectory().exists());
	}

	@Test
	public void clearLeavesOnlyAFreshTrash() throws Exception {
		add("order.zip", "order.bpmn");
		manager.deleteResource("order");
		manager.clear();
		// clear removes the unpacked folders and writes a new empty trash.
		assertArrayEquals(new String[] { "trash" }, repo.list());
		assertEquals("<dirs></dirs>", read(trash));
	}
}
