/*
 * Holds the singleton in-memory list of book packs and tracks each pack's download state and its
 * voice-pack download state. It exposes that state to observers through Observable. The list is
 * loaded from the database once, when the singleton is built; the pack marked as the base voice
 * pack is dropped, and the rest are sorted. Download requests go out through
 * DataSyncServiceController (pack data) and VoicePackDownloader (voice packs). Their callbacks
 * (onSyncNotify and update) write the flag and progress fields back into the matching Pack.
 * Observers then receive notifyObservers with a pkid, or with 0 when the whole list should be
 * reloaded.
 */
package com.zensara.model.books;

import android.text.TextUtils;

import com.zensara.controller.dataSync.DataSyncServiceController;
import com.zensara.controller.dataSync.SyncNotify;
import com.zensara.controller.dataSync.SyncStatus;
import com.zensara.controller.dataSync.SyncType;
import com.zensara.controller.downloader.VoicePackDownloadNotify;
import com.zensara.controller.downloader.VoicePackDownloader;
import com.zensara.database.Database;
import com.zensara.database.books.Pack;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.node.ObjectNode;

public class PackModel extends Observable implements DataSyncServiceController.DataSyncServiceListener, Observer {
	
	public static int NOTIFY_DATA_CHANGED = 1;
	
	/**
	 * Pack flags are ordered so that range checks work: any value <= -1 (including failed) counts
	 * as needing download, 0 is in progress, and >= 1 is installed.
	 */
	public static int SYNC_PACK_NEED_DOWNLOAD		= -1;
	public static int SYNC_PACK_DOWNLOAD_FAILED		= -2;
	public static int SYNC_PACK_DOWNLOADING			= 0;
	public static int SYNC_PACK_DOWNLOADED			= 1;
	
	public static int SYNC_VOICE_NEED_DOWNLOAD		= -1;
	public static int SYNC_VOICE_DOWNLOAD_FAILED	= -2;
	
	/**
	 * Voice flags from 0 to 4 all mean some stage is running; only 5 means the voice pack and its
	 * dependency are both installed.
	 */
	public static int SYNC_VOICE_DOWNLOADING		= 0;
	public static int SYNC_VOICE_DEPEND_DOWNLOADING	= 1;
	public static int SYNC_VOICE_WAITTING			= 2;
	public static int SYNC_VOICE_UNZIPING			= 3;
	public static int SYNC_VOICE_DEPEND_UNZIPING	= 4;
	public static int SYNC_VOICE_DOWNLOADED			= 5;

	
	static private PackModel g_model	= null;
	
	public static synchronized PackModel instance() {
		if( g_model == null ) {
			g_model = new PackModel();
		}
		return g_model;
	}
	
	public boolean baseVoicePackInstalled() {
		int baseVoicePkid = KbaseModel.instance().baseVoicePkid();
		return Pref.instance().voicePackInstalled(baseVoicePkid);
	}
	
	public String packNameById(int pkid) {
		Pack pack = packById(pkid);
		return pack != null ? pack.name : "";
	}

	public Pack packById(int pkid) {
		Pack pack = null;
		for( int i = 0; i < m_packs.size(); ++i ) {
			pack = m_packs.get(i);
			if( pack.pkid == pkid ) {
				return pack;
			}
		}
		return null;
	}

	
	public boolean existPack(Pack pack) {
		return pack.syncFlag >= SYNC_PACK_DOWNLOADED;
	}
	
	public boolean needDownload(Pack pack) {
		return pack.syncFlag <= SYNC_PACK_NEED_DOWNLOAD;
	}
	
	public boolean isPackDownloading(Pack pack) {
		return pack.syncFlag == SYNC_PACK_DOWNLOADING;
	}
	
	public boolean needDownloadVoice(Pack pack) {
		return pack.voicePackSyncFlag != SYNC_VOICE_DOWNLOADED;
	}
	
	/**
	 * Builds HTML text: the description in grey, a black line filled from the preference format
	 * string with the two book counts, and then one line per book. The book names come from
	 * pack.books, which is read as a JSON array of objects with a "name" field. If the text does
	 * not start with an array, only the header is returned; a parse error is printed and the text
	 * built so far is returned.
	 */
	public String descOfPack(Pack pack) {
		// A newline is appended only when there is a description, so an empty one adds no blank
		// line.
		String desc = pack.desc + (TextUtils.isEmpty(pack.desc) ? "" : "\n");
		desc = String.format("<font color=#A6A6A6>%s</font>", desc);
		
		String info = String.format(Pref.instance().getPackBookListStr(), pack.books0_count, pack.books_count);
		desc += "<p><font color=black>" + info + "：" + "</font></p>\n";
		
		JsonFactory jsonF = new MappingJsonFactory();
		JsonParser jp;
		try {
			jp = jsonF.createJsonParser(pack.books);
			JsonToken current = jp.nextToken();
			
			if( current != JsonToken.START_ARRAY ) {
				return desc;
			}
		
			while( jp.nextToken() != JsonToken.END_ARRAY ) {
				ObjectNode row = jp.readValueAs(ObjectNode.class);
				if( row != null )
					desc += row.get("name").getTextValue() + "\n";
			}
		} catch (JsonParseException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
		
		return desc;
	}
	
	
	public int packCount() {
		return m_packs.size();
	}
	
	public int installedCount() {
		int count = 0;
		for( int i = 0; i < m_packs.size(); ++i ) {
			Pack pack = m_packs.get(i);
			if( pack.syncFlag >= SYNC_PACK_DOWNLOADED ) 
		    	 ++count;
		}
		return count;
	}
	
	public int unInstalledCount() {
		return m_packs.size() - installedCount();
	}
	
	
	public Pack getPack(int i) {
		return m_packs.get(i);
	}
	
	/**
	 * Returns the index-th pack of one group, counting in list order. Installed means flag >= 1;
	 * the other group is every flag <= 0, so failed and downloading packs are included. For
	 * example, with flags [1, -1, 0, 1], index 1 with installed=false returns the third pack.
	 */
	public Pack getPackBySyncFlag(int index, boolean installed) {
		int count = 0;
		for( int i = 0; i < m_packs.size(); ++i ) {
			Pack pack = m_packs.get(i);
			if( installed && pack.syncFlag >= SYNC_PACK_DOWNLOADED ) {
			     if( count++ == index ) {
			    	 return pack;
			     }
			} else if( !installed && pack.syncFlag <= SYNC_PACK_DOWNLOADING ) {
				if( count++ == index ) {
			    	 return pack;
			     }
			}
		}
		return null;
	}
	
	public List<Integer> installPackIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for( int i = 0; i < m_packs.size(); ++i ) {
			Pack pack = m_packs.get(i);
			if( pack.syncFlag >= SYNC_PACK_DOWNLOADED ) {
				ids.add(pack.pkid);
			}
		}
		return ids;
	}
	
	
	public List<Pack> packs() { return m_packs; }
	
	
	/**
	 * Only a pack whose flag is <= -1 is handed to the sync controller, after its flag is reset to
	 * NEED_DOWNLOAD. If there is no controller, the pack's flag is 0 or above, or syncPack returns
	 * false, the pack is marked SYNC_PACK_DOWNLOAD_FAILED and observers are notified.
	 */
	public boolean startDownload(int pkid) {
		boolean result = false;
		
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if( syncService.syncController != null ) {
			Pack pack = PackModel.instance().packById(pkid);
			if( pack.syncFlag <= PackModel.SYNC_PACK_NEED_DOWNLOAD )  {
				pack.syncFlag = PackModel.SYNC_PACK_NEED_DOWNLOAD;
				result = syncService.syncController.syncPack(pkid);
			}
		}

		if( !result ) {
			this.setPackDownloadProgress(pkid, PackModel.SYNC_PACK_DOWNLOAD_FAILED, 0);
		}
		
		return result;
	}
	
	public void cancelDownload(int pkid) {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		if( syncService.syncController != null ) {
			Pack pack = PackModel.instance().packById(pkid);
			if( pack.syncFlag == PackModel.SYNC_PACK_DOWNLOADING ) {
				syncService.syncController.cancelSyncPack(pkid);
			}
		}
	}
	
	/**
	 * Starts at most two downloads, and only when the voice flag is <= -1. The dependency
	 * (voicePkid) is requested first if it is not installed, and the flag is restored if that
	 * request is refused. The pack's own voice pack is then requested if it exists and is not
	 * installed. The returned result is the last request's answer, or true when nothing needed
	 * downloading.
	 */
	public boolean startDownloadVoice(int pkid) {
		boolean result = false;
		Pack pack = packById(pkid);
		if( pack.voicePackSyncFlag <= SYNC_VOICE_NEED_DOWNLOAD ) {
			if( pack.voicePkid > 0 && !Pref.instance().voicePackInstalled(pack.voicePkid) ) {
				pack.voicePackSyncFlag = SYNC_VOICE_DEPEND_DOWNLOADING;
				result = VoicePackDownloader.instance().startDownload(pack.voicePkid);
				if( !result ) {
					pack.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				}
			} else {
				pack.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				result = true;
			}
			
			if( result ) {
				// 下载当前语音包
				if( pack.hasVoicePack && !Pref.instance().voicePackInstalled(pack.pkid) ) {
					result = VoicePackDownloader.instance().startDownload(pkid);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Nothing is stopped while the flag is NEED_DOWNLOAD. Otherwise both the pack's own download
	 * and any uninstalled dependency download are stopped; the flag changes later through the
	 * downloader's cancel notification.
	 */
	public void stopDownloadVoice(int pkid) {
		Pack pack = packById(pkid);
		if( pack.voicePackSyncFlag != SYNC_VOICE_NEED_DOWNLOAD ) {
			VoicePackDownloader.instance().stopDownload(pkid);
		} else {
			return;
		}
		
		if( pack.voicePkid > 0 && !Pref.instance().voicePackInstalled(pack.voicePkid) ) {
			VoicePackDownloader.instance().stopDownload(pack.voicePkid);
		}
	}
	
	/**
	 * Only entries still at NEED_DOWNLOAD are re-evaluated. A pack whose own voice pack and
	 * dependency are now both installed becomes DOWNLOADED, while the rest keep NEED_DOWNLOAD.
	 */
	public void resetAfterBaseVoiceDownloaded() {
		for( int i = 0; i < m_packs.size(); ++i ) {
			Pack pack = m_packs.get(i);
			if( pack.voicePackSyncFlag == SYNC_VOICE_NEED_DOWNLOAD ) {
				if( pack.hasVoicePack && !Pref.instance().voicePackInstalled(pack.pkid) ) {
					pack.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				} else if( pack.voicePkid > 0 && !Pref.instance().voicePackInstalled(pack.voicePkid) ) {
					pack.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				} else {
					pack.voicePackSyncFlag = SYNC_VOICE_DOWNLOADED;
				}
			}
			
			m_packs.set(i, pack);
		}
	}
	
	/**
	 * Runs once, from instance(). Each pack's voice flag is set to NEED_DOWNLOAD if its own voice
	 * pack or its dependency is not installed, and to DOWNLOADED otherwise. The base voice pack's
	 * index is only remembered during the loop and removed afterwards, so removing it does not
	 * shift the indices still being visited.
	 */
	private PackModel() {
		int baseVoicePkid = KbaseModel.instance().baseVoicePkid();
		int index = -1;
		
		int dictPackId = BookModel.instance().dictPickId();
		m_packs = Database.instance().Packs().packs(dictPackId);
		for( int i = 0; i < m_packs.size(); ++i ) {
			Pack pack = m_packs.get(i);
			if( pack.pkid == baseVoicePkid ) {
				index = i;
			} else {
				// 依赖语音包是否更新
				if( pack.hasVoicePack && !Pref.instance().voicePackInstalled(pack.pkid) ) {
					pack.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				} else if( pack.voicePkid > 0 && !Pref.instance().voicePackInstalled(pack.voicePkid) ) {
					pack.voicePackSyncFlag = SYNC_VOICE_NEED_DOWNLOAD;
				} else {
					pack.voicePackSyncFlag = SYNC_VOICE_DOWNLOADED;
				}
				
				m_packs.set(i, pack);
			}
		}
		
		// the base voice pack is not listed
		if( index >= 0 ) {
			m_packs.remove(index);
		}
		
		sortPacks();
		
		// Listeners are registered last, so callbacks cannot arrive before m_packs is filled and
		// sorted.
		addListenService();
	}
	
	private void sortPacks() {
		final Collator cmp = Collator.getInstance(Locale.CHINA);  
		
	    // Packs with a flag <= 0 sort before installed ones (flag > 0), because the lower flag
	    // wins. Within each group, packs are ordered by name with a Chinese-locale collator. For
	    // example, flags -1 and 1 give -1 first, whatever the names are.
	    Collections.sort(m_packs, new Comparator<Pack>(){  
	        @Override  
	        public int compare(Pack object1, Pack object2) { 
	            int x = 0;
	            if( (object1.syncFlag > 0 && object2.syncFlag > 0) 
	             || (object1.syncFlag <= 0 && object2.syncFlag <= 0) ) {
	                x = cmp.compare(object1.name, object2.name);  
	            }	else {
	            	x = object1.syncFlag < object2.syncFlag ? -1 : 1;
	            }
	            return x;  
	        }  
	    });
	}
	
	protected void sendNotify( int pkid) { 
		setChanged();
		notifyObservers(pkid);
	}
	
	private List<Pack> m_packs;
	
	
	/*
	 * 
	 * dataSync
	 * 
	*/
	private void addListenService() {
		DataSyncServiceController syncService = DataSyncServiceController.instance();
		syncService.addListener(this);
		VoicePackDownloader.instance().addObserver(this);
	}
	
	@Override
	public void onSyncServiceConnected() {	}

	@Override
	public void onSyncNotify(SyncNotify notify) {
		// Only SYNC_PACK notifications are handled here; notify.m_id carries the pkid as a decimal
		// string.
		if( notify.m_type != SyncType.SYNC_PACK )
			return;
		
		int pkid = Integer.parseInt(notify.m_id);
		
		
		// SYNC_STARTED changes no state but still reaches observers below. SYNC_WAITING records
		// progress -1, so a queued pack can be told apart from one that is running.
		if( notify.m_status != SyncStatus.SYNC_STARTED ) {
			if( notify.m_status == SyncStatus.SYNC_WAITING ) {
				this.setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOADING, -1);
			} else if( notify.m_status == SyncStatus.SYNC_RUNING ) {
				this.setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOADING, notify.m_progress);
			} else if( notify.m_status == SyncStatus.SYNC_FINISHED ) {
				this.setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOADED, 0);
			} else if( notify.m_status == SyncStatus.SYNC_FAILED ) {
				this.setPackDownloadProgress(pkid, SYNC_PACK_DOWNLOAD_FAILED, 0);
			}
		}
		
		sendNotify(pkid);
		
		// An installed pack moves from the not-installed group to the installed group, so the list
		// is re-sorted and observers get 0 to reload it all.
		if( notify.m_status == SyncStatus.SYNC_FINISHED ) {
			 sortPacks();
			 sendNotify(0);
		}
	}

	/**
	 * Also notifies for the pkid, so callers such as onSyncNotify can notify the same pkid twice.
	 */
	private void setPackDownloadProgress(int pkid, int flag, int value) {
		for( int i = 0; i < m_packs.size(); ++i ) {
			Pack pack = m_packs.get(i);
			if( pack.pkid == pkid ) {
				pack.syncFlag = flag;
				pack.progress = value;
				m_packs.set(i, pack);
				
				sendNotify(pkid);
				
				break;
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if( observable == VoicePackDownloader.instance() ) {
			VoicePackDownloadNotify notifyObject = (VoicePackDownloadNotify)data;
			int targetId = notifyObject.m_pkid;
			
			// A pack is routed as a dependency update only while its dependency is actively in
			// progress. Otherwise a matching pkid is treated as the pack's own voice pack.
			for( int i = 0; i < m_packs.size(); ++i ) {
				Pack pack = m_packs.get(i);
				// 依赖语音包
				if( pack.voicePkid == targetId 
				 && pack.voicePackSyncFlag != SYNC_VOICE_NEED_DOWNLOAD 
				 && pack.voicePackSyncFlag != SYNC_VOICE_DOWNLOADED ) {
					this.onVoiceDownloadUpdate(pack, true, notifyObject);
				} 
				// 当前语音包
				else if( pack.pkid == targetId ) {
					this.onVoiceDownloadUpdate(pack, false, notifyObject);
				}
			}
			// The base voice pack is not listed: once it is installed, the packs waiting only for
			// it are done, and observers get pkid 0 to reload the whole list.
			if( targetId == KbaseModel.instance().baseVoicePkid()
			 && notifyObject.m_notifyType == VoicePackDownloader.NOTIFY_UNZIP_FINISHED ) {
				resetAfterBaseVoiceDownloaded();
				sendNotify(0);
			}
		}
	}
	
	/**
	 * Progress is shared across the two phases: the dependency download fills 0 to 90 and the
	 * pack's own download fills 90 to 100. For example, 50% of the dependency shows 45, and 50% of
	 * the own pack shows 95. When a dependency fails or finishes unzipping while the own pack is
	 * still uninstalled, the state moves on to the own pack instead of ending.
	 */
	private void onVoiceDownloadUpdate( Pack pack, boolean downloadDependPack, VoicePackDownloadNotify notifyObject ) {
		int pkid = pack.pkid;
		int progress = notifyObject.m_progress;
		switch( notifyObject.m_notifyType ) {
    		 case VoicePackDownloader.NOTIFY_DOWNLOAD_WAITTING:
				this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_WAITTING, 0);
				break;
				
			 case VoicePackDownloader.NOTIFY_DOWNLOAD_STARTED:
				this.setVoicePackDownloadProgress(pkid, downloadDependPack ? SYNC_VOICE_DEPEND_DOWNLOADING : SYNC_VOICE_DOWNLOADING, 0);
				break;
				
			 case VoicePackDownloader.NOTIFY_DOWNLOAD_FINISHED:
				this.setVoicePackDownloadProgress(pkid, downloadDependPack ? SYNC_VOICE_DEPEND_DOWNLOADING : SYNC_VOICE_DOWNLOADING, 100);
				break;
				
			 case VoicePackDownloader.NOTIFY_DOWNLOAD_FAILED:
				if( downloadDependPack ) { // 依赖包失败
					if( pack.hasVoicePack && !Pref.instance().voicePackInstalled(pack.pkid) ) {
						// 下载当前语音包
						this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOADING, 0);
					} else { // 依赖包失败 && 当前包已下载
						this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOAD_FAILED, 0);
					}
				} else {
					this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOAD_FAILED, 0); // 当前语音包下载失败
				}
				break;
				
			 case VoicePackDownloader.NOTIFY_DOWNLOAD_CANCEL:
				this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_NEED_DOWNLOAD, 0);
				break;
				
			 case VoicePackDownloader.NOTIFY_DOWNLOAD_PROGRESS:
				this.setVoicePackDownloadProgress(pkid, downloadDependPack ? SYNC_VOICE_DEPEND_DOWNLOADING : SYNC_VOICE_DOWNLOADING, downloadDependPack ? progress*9/10 : progress/10+90);
				break;
				
			 case VoicePackDownloader.NOTIFY_UNZIP_STARTED:
				this.setVoicePackDownloadProgress(pkid, downloadDependPack ? SYNC_VOICE_DEPEND_UNZIPING : SYNC_VOICE_UNZIPING, 0);
				break;
				
			 case VoicePackDownloader.NOTIFY_UNZIP_FINISHED:
				 if( downloadDependPack ) {
					if( Pref.instance().voicePackInstalled(pack.pkid) ) { // 当前包已下载
						this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOADED, 0);
					} else { // 下载当前语音包
						this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DEPEND_UNZIPING, 90);
					}
				} else {
					this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOADED, 0);
				}
				break;
				
			case VoicePackDownloader.NOTIFY_UNZIP_FAILED:
				if( downloadDependPack ) {
					if( Pref.instance().voicePackInstalled(pack.pkid) ) { // 当前包已下载
						this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOAD_FAILED, 0);
					} else { // 下载当前语音包
						this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOADING, 0);
					}
				} else {
					this.setVoicePackDownloadProgress(pkid, SYNC_VOICE_DOWNLOAD_FAILED, 0);
				}
				break;
				
			 case VoicePackDownloader.NOTIFY_UNZIP_PROGRESS:
				this.setVoicePackDownloadProgress(pkid, downloadDependPack ? SYNC_VOICE_DEPEND_UNZIPING : SYNC_VOICE_UNZIPING, progress);
				break;
				
			 default:
				break;
    		} 
		
		 sendNotify(pkid);
	}

	private void setVoicePackDownloadProgress(int pkid, int flag, int value) {
		for( int i = 0; i < m_packs.size(); ++i ) {
			Pack pack = m_packs.get(i);
			if( pack.pkid == pkid ) {		
				pack.voicePackSyncFlag = flag;
				pack.voicePackProgress = value;
				
				m_packs.set(i, pack);
				
				sendNotify(pkid);
				
				break;
			}
		}
	}
	
}
