package mpi.ia.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyAndRenameActionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File src;
	private File dest;
	private final Map<String, String> vars = new HashMap<String, String>();

	@Before
	public void setUp() throws IOException {
		src = tmp.newFolder("src");
		dest = tmp.newFolder("dest");
		vars.put("IM_EXT_DIR", src.getPath());
	}

	private void write(File dir, String name) throws IOException {
		Files.write(new File(dir, name).toPath(), (name + "\u0000\u00ff").getBytes("UTF-8"));
	}

	private void linux(String imExt) {
		vars.put("prop.os.name", "Linux");
		vars.put("IM_EXT", imExt);
		vars.put("LINUX_EXT_DIR", dest.getPath());
	}

	private InstallerProxy install() throws Exception {
		InstallerProxy ip = new InstallerProxy(vars);
		new CopyAndRenameAction().install(ip);
		return ip;
	}

	private void assertCopied(File dir, String name) throws IOException {
		assertArrayEquals(name, Files.readAllBytes(new File(src, name).toPath()),
				Files.readAllBytes(new File(dir, name).toPath()));
	}

	@Test
	public void linuxCopiesEachListedJarAndLogsIt() throws Exception {
		write(src, "a.jar");
		write(src, "b.jar");
		linux("a.jar;;b.jar");
		InstallerProxy ip = install();
		assertCopied(dest, "a.jar");
		assertCopied(dest, "b.jar");
		assertEquals(Arrays.asList("a.jar\n", "b.jar\n"), ip.getLogEntries());
	}

	@Test
	public void newerInputMethodDeletesOnlyLowerVersions() throws Exception {
		write(src, "nl.mpi.im.foo12.jar");
		write(dest, "nl.mpi.im.foo09.jar");
		write(dest, "nl.mpi.im.fooXY.jar");
		write(dest, "nl.mpi.im.bar05.jar");
		write(dest, "other.jar");
		linux("nl.mpi.im.foo12.jar");
		install();
		assertCopied(dest, "nl.mpi.im.foo12.jar");
		assertFalse(new File(dest, "nl.mpi.im.foo09.jar").exists());
		assertTrue(new File(dest, "nl.mpi.im.fooXY.jar").exists());
		assertTrue(new File(dest, "nl.mpi.im.bar05.jar").exists());
		assertTrue(new File(dest, "other.jar").exists());
	}

	@Test
	public void macCreatesTheExtensionFolderUnderHome() throws Exception {
		write(src, "a.jar");
		vars.put("prop.os.name", "Mac OS X");
		vars.put("prop.user.home", tmp.getRoot().getPath());
		vars.put("prop.file.separator", File.separator);
		vars.put("MAC_EXT_DIR", "Library/Java/Extensions");
		vars.put("IM_EXT", "a.jar");
		install();
		assertCopied(new File(tmp.getRoot(), "Library/Java/Extensions"), "a.jar");
	}

	@Test
	public void windowsCopiesJarsAndLibrariesAndWritesThePolicy() throws Exception {
		write(src, "a.jar");
		write(src, "native.jar");
		write(src, "native.dll");
		File bin = tmp.newFolder("bin");
		File installDir = tmp.newFolder("install");
		vars.put("prop.os.name", "Windows 10");
		vars.put("IM_EXT", "a.jar");
		vars.put("WIN_EXT_DIR", dest.getPath());
		vars.put("WIN_EXT_JAR", "native.jar");
		vars.put("WIN_BIN_DIR", bin.getPath());
		vars.put("WIN_BIN_FILES", "native.dll");
		vars.put("WIN_QT_SYS_DIR", "C:\\Windows\\System32");
		vars.put("USER_INSTALL_DIR", installDir.getPath());
		install();
		assertCopied(dest, "a.jar");
		assertCopied(dest, "native.jar");
		assertCopied(bin, "native.dll");
		File[] written = installDir.listFiles();
		assertEquals(1, written.length);
		String policy = new String(Files.readAllBytes(written[0].toPath()), "UTF-8");
		assertTrue(policy, policy.contains("grant codeBase \"file:C:/Windows/System32/QTJava.zip\" {\n"
				+ "\t permission java.security.AllPermission;"));
	}

	@Test
	public void errorsAreNonfatalAndOnlyAfterTheOtherCopies() throws Exception {
		write(src, "a.jar");
		write(src, "b.jar");
		linux("a.jar;missing.jar;b.jar");
		assertNonfatal("Copy error occurred!");
		assertCopied(dest, "a.jar");
		assertCopied(dest, "b.jar");

		File other = tmp.newFolder("other");
		vars.put("LINUX_EXT_DIR", other.getPath());
		vars.put("IM_EXT_DIR", "");
		assertNonfatal("No files copied: destination unknown");
		assertEquals(0, other.list().length);
	}

	private void assertNonfatal(String message) throws Exception {
		try {
			install();
			fail("expected " + message);
		} catch (NonfatalInstallException nie) {
			assertEquals(message, nie.getMessage());
		}
	}
}
