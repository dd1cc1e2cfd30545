/*
 * Keeps one shared snapshot of the bookshelves stored through `BookShelfDao`. `initialize` stores
 * a context, and `initInstance` builds a new instance from it. That constructor loads every shelf,
 * seeds a default set when none exist, and builds the user and display lists. It then resolves the
 * sample, recommend, keep and free-reading shelf ids and assigns display positions. All query
 * methods read these in-memory lists, except `isShelfAvailable`, which asks the DAO when locking
 * is on. Until `initInstance` succeeds, `getInstance` returns the instance from the no-argument
 * constructor, whose lists are null and whose ids are 0.
 */
package jp.telbevo.reader.shelf;

import app.dialog.ErrorDialog;
import app.model.Shelf;
import app.model.Shelf.ShelfType;
import app.preference.LockDialogSettings;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.util.LogUtil;

import app.exception.DatabaseException;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;

import jp.telbevo.reader.R;

/**
 * ユーザー本棚情報を管理するクラス
 */
public class ShelfInfo {

	/**
	 * 本棚アイコンマップ
	 */
	private static final HashMap defaultIconMap = new HashMap() { 
		{ 
			// The keys are shelf names as set on seeded shelves, for example "default" and
			// "freereading". Several names share `magazine_icon`, and `getDefaultIconMap` hands
			// out this one map object.
			put("default", Integer.valueOf(R.drawable.shelf_icon)); 
			put("magazine", Integer.valueOf(R.drawable.magazine_icon));
			put("keep", Integer.valueOf(R.drawable.keep_icon));
			put("shelf", Integer.valueOf(R.drawable.magazine_icon));
			put("moss", Integer.valueOf(R.drawable.magazine_icon));
			put("sample", Integer.valueOf(R.drawable.sample_icon));
			put("download", Integer.valueOf(R.drawable.montage_mode));
			put("freereading", Integer.valueOf(R.drawable.reading_icon));
			
		} 
	};

	/**
	 * ノーマル本棚のID.
	 */
	private int normalShelfId;

	/**
	 * サンプル本棚のID.
	 */
	private int sampleShelfId;

	/**
	 * フリーリーディングの本棚のID.
	 */
	private int freeReadingShelfId;

	private int recommendShelfId;

	private int keepShelfId;

	/**
	 * 管理する全本棚(すべてのShelf.ShelfTypeのもの)のリスト.
	 */
	private ArrayList allShelves;

	/**
	 * ユーザー本棚のリスト.
	 */
	private ArrayList userShelves;

	/**
	 * 表示用本棚リスト
	 */
	private ArrayList displayShelves;

	/**
	 * ユーザー編集本棚のリスト.
	 */
	private ArrayList allUserShelves;

	/**
	 * 本棚の表示位置の対応表
	 * */
	private HashMap shelfPositions;
	
	/**
	 * コンテキスト
	 */
	private static Context context = null;

	/**
	 * シングルトンインスタンス
	 */
	private static ShelfInfo instance = new ShelfInfo();

	/**
	 * コンストラクタ
	 */
	private ShelfInfo() {
	}

	/**
	 * コンストラクタ
	 */
	private ShelfInfo(Context context) {
		LogUtil
				.logTagged("ShelfInfo", " ShelfInfo start ");
		// -1 marks an id as not found. `normalShelfId` is not reset here and stays 0 if no default
		// shelf is found.
		this.sampleShelfId = -1;
		this.keepShelfId = -1;
		this.recommendShelfId = -1;
		this.freeReadingShelfId = -1;
		// The database is reset before any shelf is read.
		BookShelfDao.getInstance().resetDatabase(context);
		try {
			this.allShelves = BookShelfDao.getInstance()
					.getAllShelves();
		} catch (DatabaseException e) {
			LogUtil
					.logExceptionDetail(e);
		}
		// Without a shelf list, the instance is left with empty lists and returns early.
		// allUserShelves stays null on this path, and the position map is left empty.
		if (allShelves == null) {
			LogUtil.logForced("allShelfList is null");
			this.shelfPositions = new HashMap();
			this.allShelves = new ArrayList();
			this.userShelves = new ArrayList();
			this.displayShelves = new ArrayList();
			return;
		} else if (allShelves.size() == 0) {
			// 初期本棚を追加する。

			LogUtil.logTagged("ShelfInfo", "## initialize shelf data.");
			// 個人本棚
			Shelf defaultShelf = new Shelf();
			// Five shelves are seeded: default, recommend, sample, keep and free reading. Each is
			// saved with its own number as the second argument (1, 2, 3, 5, 6). Only the default
			// gets count 1, which later code uses to recognise the default normal shelf. A failed
			// save is logged and seeding continues.
			defaultShelf.setShelfType(ShelfType.SHELF_TYPE_NORMAL);
			defaultShelf.setTitle(context.getString(R.string.shelf_normal));
			defaultShelf.setShelfName("default");
			defaultShelf.setCount(1);
			defaultShelf.setLimit(1);
			defaultShelf.setPosition(0);

			try {
				BookShelfDao.getInstance().saveShelf(defaultShelf,
						1);
			} catch (DatabaseException e) {
				LogUtil.logForced("## did not add a user shelf due to DB error");
				LogUtil
						.logExceptionDetail(e);
			}

			// おすすめ本棚
			Shelf recommendShelf = new Shelf();
			recommendShelf.setShelfType(ShelfType.SHELF_TYPE_RECOMMEND);
			recommendShelf.setTitle(context
					.getString(R.string.shelf_recommend));
			recommendShelf.setShelfName("shelf");
			recommendShelf.setCount(0);
			recommendShelf.setLimit(1);
			recommendShelf.setPosition(0);

			try {
				BookShelfDao.getInstance().saveShelf(recommendShelf,
						2);
			} catch (DatabaseException e) {
				LogUtil
						.logForced("## did not add a recommend shelf due to DB error");
				LogUtil
						.logExceptionDetail(e);
			}

			// サンプル本棚
			Shelf sampleShelf = new Shelf();
			sampleShelf.setShelfType(ShelfType.SHELF_TYPE_SAMPLE);
			sampleShelf.setTitle(context.getString(R.string.shelf_sample));
			sampleShelf.setShelfName("sample");
			sampleShelf.setCount(0);
			sampleShelf.setLimit(1);
			sampleShelf.setPosition(0);

			try {
				BookShelfDao.getInstance().saveShelf(sampleShelf,
						3);
			} catch (DatabaseException e) {
				LogUtil
						.logForced("## did not add a sample shelf due to DB error");
				LogUtil
						.logExceptionDetail(e);
			}

			// keepBox
			Shelf keepShelf = new Shelf();
			keepShelf.setShelfType(ShelfType.SHELF_TYPE_KEEPBOX);
			keepShelf.setTitle(context
					.getString(R.string.shelf_keep));
			keepShelf.setShelfName("keep");
			keepShelf.setCount(0);
			keepShelf.setLimit(1);
			keepShelf.setPosition(0);

			try {
				BookShelfDao.getInstance().saveShelf(keepShelf,
						5);
			} catch (DatabaseException e) {
				LogUtil
						.logForced("## did not add a keep shelf due to DB error");
				LogUtil
						.logExceptionDetail(e);
			}
			addFreeReadingShelf();

			try {
				// The list is reloaded so the seeded shelves appear with their database ids.
				this.allShelves = BookShelfDao.getInstance()
						.getAllShelves();
			} catch (DatabaseException e) {
				LogUtil
						.logExceptionDetail(e);
			}
		}

		try {
			this.userShelves = new ArrayList();
			// `userShelves` starts with the default shelf, followed by the user-edited shelves.
			// `displayShelves` copies only the user-edited shelves. On a `DatabaseException`,
			// `userShelves` may be partly filled, and both other lists are replaced with empty
			// ones.
			userShelves.add(BookShelfDao.getInstance().getShelf(BookShelfDao.getInstance().getDefaultShelfId()));
			userShelves.addAll(this.allUserShelves = BookShelfDao.getInstance()
					.getUserEditBooks());
			this.displayShelves = new ArrayList(this.allUserShelves);
		
		} catch (DatabaseException e) {
			LogUtil
					.logExceptionDetail(e);
			allUserShelves = new ArrayList();
			displayShelves = new ArrayList();
		}
		if (allShelves == null || userShelves == null) {
			LogUtil.logForced("allShelfList or userShelfList is null");
			LogUtil.logForced("all: " + allShelves);
			LogUtil.logForced("user: " + userShelves);
			this.allShelves = new ArrayList();
			this.userShelves = new ArrayList();
		}
		
		try {
			// This is the third read of all shelves. If it fails, the non-null list kept by the
			// guard above is used.
			this.allShelves = BookShelfDao.getInstance()
					.getAllShelves();
		} catch (DatabaseException e) {
			LogUtil
					.logExceptionDetail(e);
		}
		int i = 0;
		int total = allShelves.size();
		int userTotal = userShelves.size();
		// In the first pass, a default normal shelf sets `normalShelfId` from the DAO's default
		// id. A sample shelf sets `sampleShelfId` via `getShelfIdByAttribute(2)`, which the second
		// pass below overwrites with the shelf's own id.
		for (i = 0; i < total; i++) {
			Shelf shelf = (Shelf) this.allShelves.get(i);
			ShelfType type = shelf.getShelfType();
			if (Shelf.ShelfType.SHELF_TYPE_NORMAL == type && shelf.getCount() == 1) {
					try 
					{
						normalShelfId = BookShelfDao.getInstance().getDefaultShelfId();
					} catch (DatabaseException e) {
						LogUtil
								.logExceptionDetail(e);
					}
			}
			if (Shelf.ShelfType.SHELF_TYPE_SAMPLE == type) {
				try {
					sampleShelfId = BookShelfDao.getInstance()
							.getShelfIdByAttribute(2);
				} catch (DatabaseException e) {
					LogUtil
							.logExceptionDetail(e);
				}
			}
		}
		int position = 0;
		// Positions are keyed by string: the sample id gets 0, "0" gets 1, the normal id gets 2,
		// and each non-default user shelf takes the next number. For example, sample 7, normal 3
		// and user shelves 12 and 15 give {"7":0, "0":1, "3":2, "12":3, "15":4}, plus the add-mode
		// label at 5. A missing sample shelf is keyed "-1".
		this.shelfPositions = new HashMap();
		
		// 位置を変更
		this.shelfPositions.put(String.valueOf(sampleShelfId), position);
		this.shelfPositions.put(String.valueOf(String.valueOf(0)), ++position);
		this.shelfPositions.put(String.valueOf(normalShelfId), ++position);
		// 〜雑誌本棚
		for (i = 0; i < userShelves.size(); i++) {
			Shelf shelf = (Shelf) userShelves.get(i);
			if(shelf.getCount() == 0)
			{
				shelfPositions.put(String.valueOf(shelf.getId()), ++position);				
			}
		}

		ArrayList temp;
		try {
			temp = BookShelfDao.getInstance()
					.listUserEditBooks();
		} catch (DatabaseException e) {
			temp = new ArrayList();
		}
		// The add-mode entry only gets a position while there are fewer than 300 user-edited
		// shelves. If listing them fails, the count is treated as 0.
		if (temp.size() < 300) {
			shelfPositions.put(context.getString(R.string.shelf_add_mode),
					++position);
		}
		ShelfType type;
		// The second pass records each special shelf's own id; when a type appears more than once,
		// the last shelf of that type wins.
		for (i = 0; i < total; i++) {
			Shelf shelf = (Shelf) this.allShelves.get(i);
			type = shelf.getShelfType();
			if (Shelf.ShelfType.SHELF_TYPE_RECOMMEND == type) {
				recommendShelfId = shelf.getId();
			} else if (Shelf.ShelfType.SHELF_TYPE_SAMPLE == type) {
				sampleShelfId = shelf.getId();
			} else if (Shelf.ShelfType.SHELF_TYPE_KEEPBOX == type) {
				keepShelfId = shelf.getId();
			} else if (Shelf.ShelfType.SHELF_TYPE_FREEREADING == type) {
				freeReadingShelfId = shelf.getId();
			}
			try {
				// デフォルト本棚をビューに表示するように
				if (Shelf.ShelfType.SHELF_TYPE_NORMAL == type && shelf.getCount() == 1) {
					displayShelves.add(0, shelf);
				}
			} catch (IndexOutOfBoundsException e) {
				Context activityContext = getContext();
				if (activityContext instanceof Activity && !((Activity) activityContext).isFinishing()) {
					new ErrorDialog(activityContext,
							R.string.sys_cmn_err_cd_alt0001,
							R.string.err_title_008_001,
							R.string.title_close,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									CommonEnvironment.reset();
								    ((Activity)getContext()).finish();
								}
							}
					);
				}
				return;
			}

		}
		LogUtil.logTagged("ShelfInfo", " shelf total: " + total);
		LogUtil.logTagged("ShelfInfo", "sampleShelfId" + sampleShelfId + 
				"keepShelfId" + keepShelfId);
		LogUtil
				.logTagged("ShelfInfo", " ShelfInfo end ");
	}

	/**
	 * Uses the static context, so `initialize` must have set it first. The shelf is saved with 6,
	 * the value `getFreeReadingShelfType` returns.
	 */
	private void addFreeReadingShelf() {
		// フリーリーディング本棚
		Shelf freeReadingShelf = new Shelf();
		freeReadingShelf.setShelfType(ShelfType.SHELF_TYPE_FREEREADING);
		freeReadingShelf.setTitle(context
				.getString(R.string.shelf_freereading));
		freeReadingShelf.setShelfName("freereading");
		freeReadingShelf.setCount(0);
		freeReadingShelf.setLimit(1);
		freeReadingShelf.setPosition(0);

		try {
			BookShelfDao.getInstance().saveShelf(
					freeReadingShelf, 6);
		} catch (DatabaseException e) {
			LogUtil
					.logForced("## did not add a sample shelf due to DB error");
			LogUtil.logExceptionDetail(e);
		}
	}

	/**
	 * コンテキストを取得する.
	 * 
	 * @return コンテキスト
	 */
	static Context getContext() {
		return context;
	}

	// アイコンマップを取得
	public static HashMap<String, Integer> getDefaultIconMap() {

		return defaultIconMap; 
	}

	/**
	 * シングルトンインスタンスを取得する.
	 * 
	 * @return シングルトンインスタンス
	 */
	public static synchronized ShelfInfo getInstance() {
		return instance;
	}

	/**
	 * シングルトンインスタンスを初期化する.<br>
	 * 
	 * @param context アプリケーションコンテキスト
	 * @return 初期化成功/失敗
	 */
	public static boolean initialize(Context context) {
		// The context is kept in a static field, and every later `initInstance` reuses it.
		ShelfInfo.context = context;
		return ShelfInfo.initInstance();
	}

	/**
	 * 設定済みのコンテキストでシングルトンインスタンスを初期化する.
	 * 
	 * @return 初期化成功/失敗
	 */
	public static synchronized boolean initInstance() {		
		// Without a context, the previous instance is left in place and false is returned.
		if (context == null) {
			return false;
		}
		instance = null;
		// Callers that kept the old instance still see its old lists and ids.
		instance = new ShelfInfo(context);

		return true;
	}

	/**
	 * 指定したノーマル本棚を表示できるか.
	 * 
	 * @param shelfId 本棚ID
	 * @return true:表示できる本棚 false:表示できない本棚
	 */
	public boolean isShelfAvailable(int shelfId) {
		// Negative ids are rejected. When locking is off, every other id is available without a
		// database read. When locking is on, only an existing shelf with position 0 passes, and a
		// database error counts as unavailable.
		if (shelfId < 0) {
			return false;
		}
		// 本棚情報から取得します
		Shelf shelf = null;
			if (LockDialogSettings
					.getInstance().isLocked()) {
				try {
					shelf = BookShelfDao
							.getInstance().getShelf(shelfId);
					if (shelf == null || shelf.getId() <= 0) {
						return false;
					}
					if (shelf.getPosition() != 0) {
						return false;
					}
				} catch (DatabaseException e) {
					LogUtil.logExceptionDetail(e);
					return false;
				}
			}
			return true;
	}
	
	/**
	 * 全本棚一覧内からshelfIdで指定されるものが含まれているか
	 * @param shelfId 比較するShelfId
	 * @return true: 含まれている, false: 含まれていない
	 */
	public boolean hasAllShelf(int shelfId) {
		// This is a linear scan of `allShelves`. Like the other list scans here, it throws
		// `NullPointerException` before `initInstance` has succeeded.
		boolean found = false;
		for (int i = 0; i < allShelves.size(); i++) {
			if (((Shelf) allShelves.get(i)).getId() == shelfId) {
				found = true;
				break;
			}
		}
		
		return found;
	}

	/**
	 * ユーザーシェルフ一覧内からshelfIdで指定されるものが含まれているか
	 * @param shelfId 比較するShelfId
	 * @return true: 含まれている, false: 含まれていない
	 */
	public boolean hasUserShelf(int shelfId) {
		boolean found = false;
		for (int i = 0; i < userShelves.size(); i++) {
			if (((Shelf) userShelves.get(i)).getId() == shelfId) {
				found = true;
				break;
			}
		}
		
		return found;
	}

	
	/**
	 * @return すべてのしぇるふのshelf
	 */
	public ArrayList getAllShelves() {
		return allShelves;
	}

	/**
	 * @param id シェルフid
	 * @return すべてのシェルフの中からid指定のシェルフのindex
	 */
	public Integer getShelfIndex(int id) {
		// Returns the shelf's index in `allShelves`, or null when no shelf matches.
		Integer integer;
		int i = 0;
		if (this.allShelves == null || this.allShelves.size() < 0) {
			integer = null;
		} else {
			int size = this.allShelves.size();
			while (i < size) {
				if (((Shelf) this.allShelves.get(i)).getId() == id) {
					integer = Integer.valueOf(i);
					return integer;
				}
				i++;
			}
			integer = null;
		}
		return integer;
	}

	/**
	 * ノーマル本棚IDを取得する.
	 * 
	 * @return ノーマル本棚ID
	 */
	public int getNormalShelfId() {
		return normalShelfId;
	}
	
	/**
	 * フリーリーディング本棚のタイプを取得する.
	 * 
	 * @return フリーリーディング本棚のタイプ
	 */
	public int getFreeReadingShelfType() {
		return 6;
	}
	
	/**
	 * デフォルト本棚のタイプを取得する.
	 * 
	 * @return デフォルト本棚のタイプ
	 */
	public int getDefaultShelfType() {
		return 0;
	}
	
	/**
	 * @return おすすめ本棚のID
	 */
	public int getRecommendShelfId() {
		return recommendShelfId;
	}

	/**
	 * @return KeepBox本棚のID
	 */
	public int getKeepShelfId() {
		return keepShelfId;
	}
	
	/**
	 * 指定IDを持つ本棚の名前を取得する.
	 * 
	 * @param id 本棚ID
	 * @return 本棚の名前
	 */
	public String getShelfName(int id) {
		// `count` advances in step with `i`. The title of the first matching shelf is returned, or
		// null when none matches.
		int i;
		String name = null;
		int size = allShelves.size();
		int count = 0;
		for (i = 0; i < size; i++) {
			if (((Shelf) allShelves.get(count)).getId() == id) {
				name = ((Shelf) allShelves.get(count)).getTitle();
				break;
			}
			count++;
		}
		return name;
	}

	/**
	 * @param local 本棚IDの文字列等
	 * @return 本棚順番
	 */
	public int getShelfPosition(String local) {
		// An unknown key gives 0, the same position the sample shelf is given.
		int result = 0;
		Integer integer = (Integer) this.shelfPositions.get(local);
		if (integer != null) {
			result = integer.intValue();
		}
		return result;
	}
	
	/**
	 * @return サンプル本棚のID
	 */
	public int getSampleShelfId() {
		return sampleShelfId;
	}
	
	/**
	 * 指定IDを持つ本棚の表示位置を取得する.
	 * 
	 * @param id 本棚ID
	 * @return 本棚の表示位置
	 */
	public int getPosition(int id) {
		int result = 0;
		int i = 0;
		Shelf shelfTmp = null;
		// Free-reading and recommend shelves all share the position stored under "0" (1 in the map
		// built above). Other shelves use their own id's entry. An id not in `allShelves` keeps
		// the lookup done before the loop, and a missing entry gives 0.
		Integer integer = (Integer) this.shelfPositions.get(String.valueOf(id));
		int size = allShelves.size();
		while (i < size) {
			if (((Shelf) allShelves.get(i)).getId() == id) {
				shelfTmp = (Shelf) allShelves.get(i);
				if (shelfTmp.getShelfType() == Shelf.ShelfType.SHELF_TYPE_FREEREADING // フリーリーディング本棚
						|| shelfTmp.getShelfType() == Shelf.ShelfType.SHELF_TYPE_RECOMMEND) // おすすめ本棚
				{
					integer = (Integer) this.shelfPositions.get(String.valueOf(0));
				} else {
					integer = (Integer) this.shelfPositions.get(String.valueOf(id));
				}
				break;
			}
			i++;
		}
		if (integer != null) {
			result = integer.intValue();
		}
		return result;
	}
	
	/**
	 * @return ユーザーエディット可能の本棚数
	 */
	public int countNormalShelves() {
		// Counts user shelves with count 0, which leaves out the default shelf (seeded with count
		// 1).
		int count = 0;
		for (int i = 0; i < userShelves.size(); i++) {
			Shelf shelf = (Shelf) userShelves.get(i);
			if(shelf.getCount() == 0)
			{
				count++;
			}
		}
		return count;
	}
	
	/**
	 * ユーザー本棚からID指定のindexを取得する
	 * 
	 * @param shelfId 本棚ID
	 * @return ユーザー本棚のindex
	 */
	public int getUserShelfIndex(int shelfId) {
		// The index is into `allUserShelves`, which lacks the default shelf that `userShelves`
		// holds at index 0, so the two indexes differ by one. A missing id, or a null list, throws
		// `NullPointerException`.
		if (allUserShelves != null && allUserShelves.size() >= 0) {
			int size = allUserShelves.size();
			for (int i = 0; i < size; i++) {
				if (((Shelf) allUserShelves.get(i)).getId() == shelfId) {
					return i;
				}
			}
		}
		// 見つからない場合は例外となる
		throw new NullPointerException();
	}

	/**
	 * ユーザー本棚一覧を取得する.
	 * 
	 * @return ユーザー本棚一覧
	 */
	public ArrayList getUserShelves() {
		// The internal list object is returned directly.
		return userShelves;
	}

	/**
	 * 表示ユーザー本棚一覧を取得する.
	 * 
	 * @return ユーザー本棚一覧
	 */
	public ArrayList getDisplayShelves() {
		return displayShelves;
	}
	
	/**
	 * 全てのユーザー本棚一覧を取得する.
	 * 
	 * @return 全てのユーザー本棚一覧
	 */
	public ArrayList getAllUserShelves() {
		return allUserShelves;
	}
}
