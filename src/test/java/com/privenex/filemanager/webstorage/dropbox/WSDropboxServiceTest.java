/*
 * Robolectric tests that drive WSDropboxService through onStartCommand intents while
 * DropboxServiceOperation.requestor is a DropboxServer serving a temporary folder. Each request
 * clears the recorded broadcasts, starts the command, then polls for the broadcast carrying a
 * RESPONSE extra. Tests check that reply's extras and the files left in the folder.
 */
package com.privenex.filemanager.webstorage.dropbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;
import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;

import dropbox.server.DropboxServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WSDropboxServiceTest {

	/**
	 * Prefix of every extra name in requests and replies.
	 */
	private static final String KEY = "com.privenex.filemanager.webstorage.enterprise.";
	private static final String FILE_INFO = "com.privenex.filemanager.webstroage.enterprise.FILE_INFO";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File root;
	private Application app;
	private WSDropboxService service;

	@Before
	public void setUp() throws Exception {
		root = temp.newFolder();
		// Swapped before the service is built so every client talks to the stub; its token must
		// match the AUTHTOKEN1 that request() adds.
		DropboxServiceOperation.requestor = new DropboxServer(root, "token");
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(WSDropboxService.class).create().get();
	}

	/**
	 * Path is relative to root and parents are created; "../up.txt" lands beside root, outside
	 * what the stub serves.
	 */
	private File put(String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		return Files.write(file.toPath(), text.getBytes()).toFile();
	}

	private boolean exists(String path) {
		return new File(root, path).exists();
	}

	/**
	 * Extras come as name/value pairs; a later AUTHTOKEN1 pair replaces the default token, and a
	 * null value sends a null token.
	 */
	private Intent request(int request, String... extras) {
		Intent intent = new Intent().putExtra(KEY + "REQUEST", request).putExtra(KEY + "AUTHTOKEN1", "token");
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(KEY + extras[i], extras[i + 1]);
		return intent;
	}

	private void start(Intent intent) {
		// Clearing first keeps reply() from returning the RESPONSE of an earlier request.
		shadowOf(app).clearBroadcastIntents();
		service.onStartCommand(intent, 0, 1);
	}

	private Intent send(Intent intent) throws Exception {
		start(intent);
		return reply();
	}

	private Intent reply() throws Exception {
		// Copies the list on each pass because the service thread may add broadcasts meanwhile;
		// gives up after about 20 seconds.
		for (int i = 0; i < 1000; i++, Thread.sleep(20))
			for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
				if (intent.hasExtra(KEY + "RESPONSE"))
					return intent;
		throw new AssertionError("no reply");
	}

	private int result(Intent intent) throws Exception {
		return send(intent).getIntExtra(KEY + "RESPONSE", 0);
	}

	@Test
	public void loginHandsOnTokensForTheNextRequestsAndLogout() throws Exception {
		start(request(1000));
		Intent started;
		// Request 1000 runs login on another thread; waiting for the OAuth activity start shows it
		// is now polling.
		while ((started = shadowOf(app).getNextStartedActivity()) == null)
			Thread.sleep(20);
		// A second request is answered while login still waits; the broadcasts are then cleared so
		// this reply is not mistaken for login's.
		assertEquals(4000, result(request(1001)));
		shadowOf(app).clearBroadcastIntents();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Reading the state the activity sent out lets the redirect below pass its state check.
		String state = shadowOf(auth.get()).getNextStartedActivity().getData().getQueryParameter("state");
		// With oauth_token "oauth2:", the SDK takes the access token from oauth_token_secret, so
		// "secret" becomes AUTHTOKEN1 and uid 42 becomes LOGINID and AUTHTOKEN2.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-wsdropboxappkey://1/connect?oauth_token=oauth2:&oauth_token_secret=secret&uid=42&state=" + state)));
		Intent reply = reply();
		assertEquals(4000, reply.getIntExtra(KEY + "RESPONSE", 0));
		assertEquals("42", reply.getStringExtra(KEY + "LOGINID"));
		assertEquals("secret", reply.getStringExtra(KEY + "AUTHTOKEN1"));
		assertEquals("42", reply.getStringExtra(KEY + "AUTHTOKEN2"));
		// A stub expecting "secret" proves the token returned by login is usable.
		DropboxServiceOperation.requestor = new DropboxServer(root, "secret");
		assertEquals(4000, result(request(1002, "PATH", "/", "AUTHTOKEN1", "secret")));
		// Matches logout(), which gives 4001 when no first token is set.
		assertEquals(4001, result(request(1001, "AUTHTOKEN1", null)));
	}

	@Test
	public void listsAFolderThroughEveryPage() throws Exception {
		// Three entries at two per page force a list_folder_continue call; the stub sorts names,
		// so sub comes last.
		put("a/f.txt", "abc");
		put("a/g.txt", "");
		new File(root, "a/sub").mkdirs();
		ArrayList<FileInfoParcel> list = send(request(1002, "PATH", "/a")).getParcelableArrayListExtra(KEY + "FILE_LIST");
		assertEquals(3, list.size());
		assertEquals("f.txt", list.get(0).name);
		assertEquals("/a/f.txt", list.get(0).path);
		assertEquals(3, list.get(0).size);
		assertTrue(list.get(2).isFolder && !list.get(0).isFolder);
	}

	@Test
	public void createsAFolder() throws Exception {
		FileInfoParcel info = send(request(1003, "PATH", "/", "PATH2", "new")).getParcelableExtra(FILE_INFO);
		assertEquals("/new", info.path);
		assertTrue(info.isFolder && new File(root, "new").isDirectory());
	}

	@Test
	public void deletes() throws Exception {
		put("d/f.txt", "x");
		assertEquals(4000, result(request(1004, "PATH", "/d")));
		assertFalse(exists("d"));
	}

	@Test
	public void renamesInTheSameFolder() throws Exception {
		put("d/a.txt", "x");
		assertEquals(4000, result(request(1007, "PATH", "/d/a.txt", "PATH2", "b.txt")));
		assertTrue(exists("d/b.txt") && !exists("d/a.txt"));
	}

	@Test
	public void copiesAndMovesIntoAFolder() throws Exception {
		put("a/f.txt", "x");
		put("b/g.txt", "y");
		new File(root, "c").mkdirs();
		assertEquals("/c/a", ((FileInfoParcel) send(request(1014, "PATH", "/a", "PATH2", "/c")).getParcelableExtra(FILE_INFO)).path);
		assertTrue(exists("c/a/f.txt") && exists("a/f.txt"));
		assertEquals("/c/g.txt", ((FileInfoParcel) send(request(1015, "PATH", "/b/g.txt", "PATH2", "/c")).getParcelableExtra(FILE_INFO)).path);
		assertTrue(exists("c/g.txt") && !exists("b/g.txt"));
	}

	@Test
	public void tellsWhetherAFolderIsEmpty() throws Exception {
		new File(root, "e").mkdirs();
		put("f/x.txt", "x");
		assertEquals(4000, result(request(1009, "PATH", "/e")));
		assertEquals(4001, result(request(1009, "PATH", "/f")));
	}

	@Test
	public void countsPropertiesThroughSubfolders() throws Exception {
		put("p/a.txt", "12");
		put("p/s/b.txt", "345");
		put("p/s/t/c.txt", "6789");
		// Sizes 2+3+4 give 9 bytes; s and s/t give 2 folders; ENTRY_NO 7 must come back unchanged.
		Intent folder = send(request(1010, "PATH", "/p").putExtra(KEY + "ENTRY_NO", 7));
		assertEquals(2, folder.getIntExtra(KEY + "FOLDER_COUNT", -1));
		assertEquals(3, folder.getIntExtra(KEY + "FILE_COUNT", -1));
		assertEquals(9, folder.getLongExtra(KEY + "SIZE", -1));
		assertEquals(7, folder.getIntExtra(KEY + "ENTRY_NO", -1));
		Intent file = send(request(1010, "PATH", "/p/s/b.txt"));
		assertEquals(1, file.getIntExtra(KEY + "FILE_COUNT", -1));
		assertEquals(3, file.getLongExtra(KEY + "SIZE", -1));
	}

	@Test
	public void failsOnNullIntentUnknownRequestWrongTokenAndMissingPath() throws Exception {
		// Even a null intent gets a 4001 reply.
		service.onStartCommand(null, 0, 1);
		assertEquals(4001, reply().getIntExtra(KEY + "RESPONSE", 0));
		assertEquals(4001, result(request(999)));
		// The stub answers a wrong token with 401, and a download of a missing path with a 409
		// not_found error.
		assertEquals(4001, result(request(1002, "PATH", "/", "AUTHTOKEN1", "wrong")));
		assertEquals(4001, result(request(1005, "PATH", "/none", "FILE_PATH", temp.newFile().getPath())));
	}

	@Test
	public void downloadsWithProgress() throws Exception {
		put("d.txt", "content");
		File local = temp.newFile();
		assertEquals(4000, result(request(1005, "PATH", "/d.txt", "FILE_PATH", local.getPath())));
		assertEquals("content", new String(Files.readAllBytes(local.toPath())));
		// The 7-byte body arrives in one step, so the first recorded broadcast already reports
		// 100.
		assertEquals(100, shadowOf(app).getBroadcastIntents().get(0).getIntExtra(KEY + "PROGRESS", -1));
	}

	@Test
	public void uploadsWithProgress() throws Exception {
		// Kept outside root so the file can only appear there through the upload; "uploaded" is 8
		// bytes.
		File local = put("../up.txt", "uploaded");
		FileInfoParcel info = send(request(1006, "PATH", "/", "FILE_PATH", local.getPath())).getParcelableExtra(FILE_INFO);
		assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "up.txt").toPath())));
		assertEquals("/up.txt", info.path);
		assertEquals(8, info.size);
		assertEquals(100, shadowOf(app).getBroadcastIntents().get(0).getIntExtra(KEY + "PROGRESS", -1));
	}

	@Test
	public void refusesUploadsOver150MB() throws Exception {
		// setLength makes a file one byte over 150 MiB without writing its bytes.
		RandomAccessFile file = new RandomAccessFile(temp.getRoot() + "/huge.bin", "rw");
		file.setLength(150 * 1024 * 1024 + 1);
		file.close();
		Intent reply = send(request(1006, "PATH", "/", "FILE_PATH", temp.getRoot() + "/huge.bin"));
		assertEquals(4006, reply.getIntExtra(KEY + "RESPONSE", 0));
		assertEquals("150", reply.getStringExtra(KEY + "LIMIT_SIZE"));
		assertFalse(exists("huge.bin"));
	}

	@Test
	public void cancelAbortsTheUploadAndDeletesTheFile() throws Exception {
		put("c.txt", "old");
		File fifo = new File(temp.getRoot(), "c.txt");
		// Needs a system with mkfifo. The upload blocks reading this pipe until the writer closes
		// it.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		start(request(1006, "PATH", "/", "FILE_PATH", fifo.getPath()));
		// Opening the pipe for writing waits until the upload has opened it for reading, which
		// happens after the uploader is registered.
		FileOutputStream writer = new FileOutputStream(fifo);
		// Aborts the registered upload and deletes the remote c.txt holding "old".
		assertEquals(4000, result(request(1012, "PATH", "/c.txt").putExtra(KEY + "ISDELETE", true)));
		shadowOf(app).clearBroadcastIntents();
		writer.close();
		// Closing the pipe ends the body; the aborted uploader then fails, giving 4001, and
		// nothing was written remotely.
		assertEquals(4001, reply().getIntExtra(KEY + "RESPONSE", 0));
		assertFalse(exists("c.txt"));
		// A repeat finds no upload and the delete raises not_found, which uploadCancel swallows,
		// so it still gives 4000.
		assertEquals(4000, result(request(1012, "PATH", "/c.txt").putExtra(KEY + "ISDELETE", true)));
	}
}
