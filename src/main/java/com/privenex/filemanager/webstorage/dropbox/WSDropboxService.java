/*
 * Runs remote-storage file operations that callers request by Intent, and broadcasts each outcome
 * back to them. Every incoming Intent gets its own worker thread. That thread reads the request
 * code and its parameters from extras, builds a DropboxServiceOperation (using a caller-supplied
 * key list when present) and switches on the code to run one operation. Each branch stores the
 * operation's return code in a ResponseMessage, which getResponse turns into a reply Intent. The
 * branch adds its own extras, then logs out and clears tokens in a finally block. The reply is
 * broadcast to the package and action the caller named, and the thread then calls stopSelf.
 */
package com.privenex.filemanager.webstorage.dropbox;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;

import java.util.ArrayList;

public class WSDropboxService extends IntentService {

	/**
	 * Assigned in onCreate, which Android runs before any onStartCommand, so worker threads always
	 * see it set when they build the operation object.
	 */
	private Context context;
	/**
	 * Refers only to the most recently started worker; each request replaces the reference while
	 * earlier threads keep running on their own.
	 */
	private Thread runningThread = null;
	

	/**
	 * Carries everything getResponse copies into a reply. request and result come from the
	 * constructor; the other fields are filled from the request's extras, so the reply echoes
	 * service and loginId and is addressed to the caller's packageName and action.
	 */
	private class ResponseMessage{
		int request;
		int result;
		int service;
		String packageName;
		String action;
		String loginId;
		
		public ResponseMessage(int request, int result) {
			super();
			this.request = request;
			this.result = result;
		}	
	}

	
	/**
	 * Android instantiates services through this no-argument constructor; the string is the name
	 * IntentService requires.
	 */
	public WSDropboxService() {
		super("WSDropboxService");
	}
	
	
	@Override
	public void onCreate() {

		super.onCreate();

		// The service is itself a Context, so it can be handed to DropboxServiceOperation
		// directly.
		context = this;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The request is handled here rather than queued, but onHandleIntent only starts a thread,
		// so this returns quickly. With START_STICKY the system may restart the service with a
		// null intent, which the null check below answers.
		onHandleIntent(intent);
		return START_STICKY;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if(intent == null){
			// With no intent there is no caller address, so the reply carries request -1, result
			// 4001 and null package, action and loginId.
			Intent reply = getResponse( new ResponseMessage(-1, 4001));
			sendBroadcast(reply);			
			return;
		}			
		
		runningThread =  new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// REQUEST defaults to 0, which matches no case and falls to default. result starts
				// at 4001, so any branch that never assigns it, such as 1008 or default, reports
				// 4001.
				ResponseMessage responseMesage = new ResponseMessage(intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.REQUEST", 0), 4001);
				responseMesage.packageName = intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FM_PACKAGE");
				responseMesage.action = intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FM_ACTION");
				responseMesage.service = intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.SERVICE", -1);
				responseMesage.loginId = intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID");
				
				// use the caller's API key if one is given, otherwise the default one
				ArrayList<String> newKey = intent.getStringArrayListExtra("com.privenex.filemanager.webstorage.enterprise.API_KEY");
				DropboxServiceOperation dropboxOperation;
				if(newKey != null)
					dropboxOperation = new DropboxServiceOperation(newKey, context);
				else
					dropboxOperation = new DropboxServiceOperation(context);
				
				// These are output parameters the operations fill in. They are created before each
				// try so the finally blocks can attach them even when the operation throws.
				ArrayList<FileInfoParcel> fileList;
				FileInfoParcel newFileInfo = null;

				Intent reply = null;

				// Every branch except 1000 and 1008 follows one pattern: set the caller's two
				// tokens, call the operation, map any exception to 4001, then build the reply, log
				// out and clear tokens in finally.
				switch (responseMesage.request) {
				case 1000:
					try {
						
						responseMesage.result = dropboxOperation.login();

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {												
						// Login is the only request that returns credentials: the account id and
						// both tokens are read from the operation after login() and must be sent
						// back as AUTHTOKEN1 and AUTHTOKEN2 in later requests. They are copied
						// before clearToken erases them.
						reply = getResponse(responseMesage);
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID", dropboxOperation.getAccountId());
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1", dropboxOperation.getAuthToken1());
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2", dropboxOperation.getAuthToken2());
						dropboxOperation.clearToken();
					}
					break;

				case 1001:

					try {
						// Logout uses the caller's tokens, and its finally block only clears them,
						// since logout has already run.
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						responseMesage.result = dropboxOperation.logout();
					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {
					
						reply = getResponse(responseMesage);
						dropboxOperation.clearToken();
					}
					break;

				case 1002:
					// The list goes into the reply even when getFileList throws, so receivers
					// should check RESPONSE before trusting its contents.
					fileList = new ArrayList<FileInfoParcel>();
										
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						responseMesage.result = dropboxOperation.getFileList(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
																		 fileList);												
					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {

						reply = getResponse(responseMesage);
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.FILE_LIST", fileList);
						// Logging out and clearing tokens after each operation means no session
						// outlives a single request; every call must carry its own tokens.
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}

					break;

				case 1003:
					newFileInfo = new FileInfoParcel();

					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						responseMesage.result = dropboxOperation.createFolder(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"),
								newFileInfo);

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {

						reply = getResponse(responseMesage);
						// This FILE_INFO key is spelled differently from the other keys, so
						// receivers must read it with this exact string.
						reply.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", newFileInfo);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				case 1004:

					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						// ISFOLDER defaults to false when absent, so the target is treated as a
						// file unless the caller says otherwise.
						responseMesage.result = dropboxOperation.delete(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
									   intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISFOLDER", false));

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {

						reply = getResponse(responseMesage);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				case 1005:
					
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
				
						try {
							// The caller's package and action are passed on to the operation as
							// well as used to address the final reply.
							responseMesage.result = dropboxOperation.download(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
													 intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILE_PATH"),
													 responseMesage.packageName,
													 responseMesage.action);
							
						} catch (Exception e) {
							responseMesage.result = 4001;
						} finally {

							reply = getResponse(responseMesage);
	
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}

					break;

				case 1006:
					newFileInfo = new FileInfoParcel();

					dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));

					try {
						// Note the argument order: FILE_PATH comes first here, while download
						// takes PATH first.
						responseMesage.result = dropboxOperation.upload(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILE_PATH"),
										   intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
										   newFileInfo,
										   responseMesage.packageName,
										   responseMesage.action);
						
					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {
																	
						reply = getResponse(responseMesage);								
						// upload size limit exceeded
						if(responseMesage.result == 4006){
							// LIMIT_SIZE is sent as a String rather than an int, and only when
							// upload returns 4006.
							reply.putExtra("com.privenex.filemanager.webstorage.enterprise.LIMIT_SIZE", "150");							
						}		
						reply.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", newFileInfo);
						
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				case 1007:

					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						responseMesage.result = dropboxOperation.rename(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
										   intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"));

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {
				
						reply = getResponse(responseMesage);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}

					break;

				case 1014:

					newFileInfo = new FileInfoParcel();
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						responseMesage.result = dropboxOperation.copy(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
									 intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"),
									 newFileInfo);

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {
				
						reply = getResponse(responseMesage);
						reply.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", newFileInfo);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				case 1015:
					newFileInfo = new FileInfoParcel();
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						responseMesage.result = dropboxOperation.move(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
									 intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"),
									 newFileInfo);

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {
				
						reply = getResponse(responseMesage);
						reply.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", newFileInfo);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				case 1009:

					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						responseMesage.result = dropboxOperation.isEmpty(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"));

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {

						reply = getResponse(responseMesage);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				case 1010:
					// The fields of fileProperty are read in finally whatever getProperty
					// returned, so on failure the reply carries whatever values the object held at
					// that point.
					FileProperty fileProperty = new FileProperty();
					try {
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						// ENTRY_NO defaults to 0 when absent, and the resulting entryNo is echoed
						// back in the reply.
						responseMesage.result = dropboxOperation.getProperty(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
										  intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.ENTRY_NO",0),
										  fileProperty);

					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {

						reply = getResponse(responseMesage);
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.FOLDER_COUNT", fileProperty.folderCount);
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.FILE_COUNT", fileProperty.fileCount);
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.SIZE", fileProperty.size);
						reply.putExtra("com.privenex.filemanager.webstorage.enterprise.ENTRY_NO", fileProperty.entryNo);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;

				// Nothing is done and reply stays null, so no broadcast is sent, but stopSelf
				// below still runs.
				case 1008:
					
					break;

				case 1012:

					try {
						
						// A missing PATH yields 4000 without setting tokens or calling
						// uploadCancel; logout and clearToken still run in finally.
						if(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH") != null){
							
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
							// ISDELETE defaults to false, so uploadCancel is only asked to delete
							// when the caller sets it.
							responseMesage.result = dropboxOperation.uploadCancel(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
																 		 		  intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISDELETE", false));								
						} else
							responseMesage.result = 4000;
					} catch (Exception e) {
						responseMesage.result = 4001;
					} finally {
						reply = getResponse(responseMesage);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
					}
					break;
			
				default:
					// Unknown codes, including a missing REQUEST read as 0, get a reply with
					// result 4001.
					reply = getResponse(responseMesage);
					dropboxOperation.logout();
					dropboxOperation.clearToken();
				}

				// reply is null only for request 1008; every other path assigns it in finally or
				// default.
				if (reply != null) {
					sendBroadcast(reply);					
				}
				// stopSelf is called without a start id, so the stop request is made as soon as
				// any single worker finishes.
				stopSelf();
			}
			
		});

		// The thread runs independently; onHandleIntent returns at once and the reply arrives
		// later by broadcast.
		runningThread.start();
	}
	
	/**
	 * Builds the reply from a ResponseMessage; branch-specific extras are added by the caller
	 * afterwards. For a delete request 1004 that returned 0, for example, the reply has REQUEST
	 * 1004 and RESPONSE 0, plus the echoed SERVICE and LOGINID.
	 */
	private Intent getResponse(ResponseMessage responseMesage) {
		Intent intent = new Intent();
		intent.putExtra("com.privenex.filemanager.webstorage.enterprise.REQUEST", responseMesage.request);
		intent.putExtra("com.privenex.filemanager.webstorage.enterprise.RESPONSE", responseMesage.result);
		intent.putExtra("com.privenex.filemanager.webstorage.enterprise.SERVICE", responseMesage.service);
		intent.putExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID", responseMesage.loginId);
		// setPackage limits delivery to the caller's package, and setAction sets the action its
		// receiver filters on, both taken from FM_PACKAGE and FM_ACTION.
		intent.setPackage(responseMesage.packageName);
		intent.setAction(responseMesage.action);
		return intent;
	}
}
