/*
 * Wraps the Dropbox SDK v2 for the file manager: OAuth login, folder listing and changes, size
 * counts, and downloads and uploads that broadcast their progress. Every operation builds a fresh
 * DbxClientV2 from the two stored tokens and the static requestor, so login() or setAuthToken()
 * must come first. Calls block on the network, return int codes and let server errors escape as
 * DbxException. Running uploads sit in a static map by remote path, so uploadCancel can abort them
 * from another thread.
 */
package com.privenex.filemanager.webstorage.dropbox;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServiceOperation {

	private static final String APP_KEY = "wsdropboxappkey";

	// the HTTP client every request goes through
	static HttpRequestor requestor = StandardHttpRequestor.INSTANCE;

	// running uploads, by their Dropbox path
	private static final Map<String, UploadUploader> uploads = new ConcurrentHashMap<String, UploadUploader>();

	private Context context;
	private String appKey;
	private String accountId;
	/**
	 * Access token for DbxClientV2; logout() picks its result from whether this is null.
	 */
	private String authToken1;
	/**
	 * Passed as DbxClientV2's user id; login() sets it to the same uid as accountId.
	 */
	private String authToken2;

	public DropboxServiceOperation(Context context) {
		this.context = context;
		appKey = APP_KEY;
	}

	/**
	 * Only key.get(0) is read; an empty list throws IndexOutOfBoundsException.
	 */
	public DropboxServiceOperation(ArrayList<String> key, Context context) {
		this(context);
		appKey = key.get(0);
	}

	/**
	 * Blocks the caller, polling every 100 ms for up to 1200 rounds (about 120 s), and returns
	 * 4001 if no token came. Clearing AuthActivity.result first keeps the poll from reading an
	 * earlier authorisation.
	 */
	public int login() throws InterruptedException {
		AuthActivity.result = null;
		Auth.startOAuth2Authentication(context, appKey);
		for (int i = 0; i < 1200 && Auth.getOAuth2Token() == null; i++)
			Thread.sleep(100);
		if (Auth.getOAuth2Token() == null)
			return 4001;
		authToken1 = Auth.getOAuth2Token();
		authToken2 = accountId = Auth.getUid();
		return 4000;
	}

	public int logout() {
		// Taken before clearToken wipes the tokens, so it gives 4001 when no token was set;
		// accountId is left unchanged.
		int result = authToken1 == null ? 4001 : 4000;
		clearToken();
		return result;
	}

	public void setAuthToken(String token1, String token2) {
		authToken1 = token1;
		authToken2 = token2;
	}

	public void clearToken() {
		authToken1 = null;
		authToken2 = null;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAuthToken1() {
		return authToken1;
	}

	public String getAuthToken2() {
		return authToken2;
	}

	/**
	 * Built anew per call, so token changes and a swapped requestor take effect on the next
	 * operation.
	 */
	private DbxClientV2 client() {
		DbxRequestConfig config = DbxRequestConfig.newBuilder("WSDropboxService").withHttpRequestor(requestor).build();
		return new DbxClientV2(config, authToken1, DbxHost.DEFAULT, authToken2);
	}

	private ArrayList<Metadata> list(DbxClientV2 client, String path) throws DbxException {
		// The API names the root with an empty path, so "/" becomes "". Pages follow the cursor
		// until has_more is false: three entries at two per page take one listFolder and one
		// listFolderContinue.
		ListFolderResult result = client.files().listFolder(path.equals("/") ? "" : path);
		ArrayList<Metadata> entries = new ArrayList<Metadata>(result.getEntries());
		while (result.getHasMore()) {
			result = client.files().listFolderContinue(result.getCursor());
			entries.addAll(result.getEntries());
		}
		return entries;
	}

	private static String child(String folder, String name) {
		// Avoids a double slash: ("/", "new") gives "/new", ("/a", "b") gives "/a/b".
		return (folder.endsWith("/") ? folder : folder + "/") + name;
	}

	/**
	 * Size and modified (milliseconds since the epoch, from server_modified) are set only for
	 * files; folders keep what the parcel held.
	 */
	private static void setInfo(Metadata entry, FileInfoParcel info) {
		info.name = entry.getName();
		info.path = entry.getPathDisplay();
		info.isFolder = entry instanceof FolderMetadata;
		if (entry instanceof FileMetadata) {
			info.size = ((FileMetadata) entry).getSize();
			info.modified = ((FileMetadata) entry).getServerModified().getTime();
		}
	}

	/**
	 * Appends to fileList without clearing it.
	 */
	public int getFileList(String path, ArrayList<FileInfoParcel> fileList) throws DbxException {
		for (Metadata entry : list(client(), path)) {
			FileInfoParcel info = new FileInfoParcel();
			setInfo(entry, info);
			fileList.add(info);
		}
		return 4000;
	}

	public int createFolder(String path, String name, FileInfoParcel info) throws DbxException {
		setInfo(client().files().createFolderV2(child(path, name)).getMetadata(), info);
		return 4000;
	}

	public int delete(String path, boolean isFolder) throws DbxException {
		client().files().deleteV2(path);
		return 4000;
	}

	public int rename(String path, String name) throws DbxException {
		// Parent is everything up to and including the last slash: "/d/a.txt" gives "/d/" and
		// target "/d/b.txt"; a path with no slash gives "/name".
		client().files().moveV2(path, child(path.substring(0, path.lastIndexOf('/') + 1), name));
		return 4000;
	}

	public int copy(String path, String folder, FileInfoParcel info) throws DbxException {
		// Keeps the last path component: copying "/a" into "/c" gives "/c/a".
		setInfo(client().files().copyV2(path, child(folder, new File(path).getName())).getMetadata(), info);
		return 4000;
	}

	public int move(String path, String folder, FileInfoParcel info) throws DbxException {
		setInfo(client().files().moveV2(path, child(folder, new File(path).getName())).getMetadata(), info);
		return 4000;
	}

	public int isEmpty(String path) throws DbxException {
		return list(client(), path).isEmpty() ? 4000 : 4001;
	}

	/**
	 * Counts add onto property, so it should arrive zeroed. The root and folders go to count():
	 * a.txt (2 bytes), s/b.txt (3) and s/t/c.txt (4) end as 2 folders, 3 files, 9 bytes.
	 */
	public int getProperty(String path, int entryNo, FileProperty property) throws DbxException {
		property.entryNo = entryNo;
		DbxClientV2 client = client();
		Metadata entry = path.equals("/") ? null : client.files().getMetadata(path);
		if (entry instanceof FileMetadata) {
			property.fileCount = 1;
			property.size = ((FileMetadata) entry).getSize();
		} else {
			count(client, path, property);
		}
		return 4000;
	}

	/**
	 * Depth-first, one full listing per folder.
	 */
	private void count(DbxClientV2 client, String path, FileProperty property) throws DbxException {
		for (Metadata entry : list(client, path)) {
			if (entry instanceof FolderMetadata) {
				property.folderCount++;
				count(client, entry.getPathDisplay(), property);
			} else {
				property.fileCount++;
				property.size += ((FileMetadata) entry).getSize();
			}
		}
	}

	// progress broadcasts to the file manager, once per percent step
	private IOUtil.ProgressListener progress(final int request, final String path, final long total, final String packageName, final String action) {
		// sent starts at -1 so the first callback always broadcasts; later ones only when the
		// whole percent changes, e.g. 3 of 7 bytes gives 42.
		return new IOUtil.ProgressListener() {
			int sent = -1;

			@Override
			public void onProgress(long bytesWritten) {
				int percent = (int) (bytesWritten * 100 / total);
				if (percent != sent) {
					sent = percent;
					Intent intent = new Intent(action);
					intent.setPackage(packageName);
					intent.putExtra("com.privenex.filemanager.webstorage.enterprise.REQUEST", request);
					intent.putExtra("com.privenex.filemanager.webstorage.enterprise.PATH", path);
					intent.putExtra("com.privenex.filemanager.webstorage.enterprise.PROGRESS", percent);
					context.sendBroadcast(intent);
				}
			}
		};
	}

	public int download(String path, String filePath, String packageName, String action) throws Exception {
		DbxDownloader<FileMetadata> downloader = client().files().download(path);
		try (OutputStream out = new FileOutputStream(filePath)) {
			// Total is the size in the metadata returned with the download response, read before
			// the body is copied.
			downloader.download(out, progress(1005, path, downloader.getResult().getSize(), packageName, action));
		}
		return 4000;
	}

	public int upload(String filePath, String path, FileInfoParcel info, String packageName, String action) throws Exception {
		File file = new File(filePath);
		// 150 MiB is 157286400 bytes; a larger file returns 4006 before any request, one of
		// exactly that size goes ahead.
		if (file.length() > 150 * 1024 * 1024)
			return 4006;
		String target = child(path, file.getName());
		UploadUploader uploader = client().files().upload(target);
		// Registered before the file is read so uploadCancel can find it; a second upload to the
		// same path replaces the entry. The finally drops it on success, failure or abort.
		uploads.put(target, uploader);
		try (InputStream in = new FileInputStream(file)) {
			setInfo(uploader.uploadAndFinish(in, progress(1006, target, file.length(), packageName, action)), info);
		} finally {
			uploads.remove(target);
		}
		return 4000;
	}

	public int uploadCancel(String path, boolean isDelete) throws DbxException {
		// Removing first means a repeated cancel finds nothing to abort. Only DeleteErrorException
		// is caught; other DbxExceptions reach the caller.
		UploadUploader uploader = uploads.remove(path);
		if (uploader != null)
			uploader.abort();
		if (isDelete) {
			try {
				client().files().deleteV2(path);
			} catch (DeleteErrorException e) {
				// the file is not there: nothing to delete
			}
		}
		return 4000;
	}
}
