package cn.gardario.proguard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.MediaPreference;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.vui.database.operation.DatabaseHelper;
import cn.gardario.vui.database.operation.DatabaseOperate;
import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.database.operation.MediaProvider;
import cn.gardario.vui.interfaces.ActionCallback;
import cn.gardario.vui.interfaces.ListCallback;
import cn.gardario.vui.interfaces.MediaSource;
import cn.gardario.vui.interfaces.MemoQuery;
import cn.gardario.vui.interfaces.ServiceBase;
import cn.gardario.vui.modes.MediaInfo;
import cn.gardario.vui.modes.MediaStorage;
import cn.gardario.vui.modes.TrackInfo;
import cn.gardario.vui.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends the observer base, whose change notices arrive in onDataChanged, and implements
 * DatabaseOperate through execute, which is how operateCenter receives the table rewrite that
 * saveDatas queues.
 */
public class MediaDataModel extends ContentObserverDataModel implements
		DatabaseOperate, MediaSource {

	/**
	 * Serves as the log tag and also as the name of the loader thread that startSync creates.
	 */
	private static final String TAG = "MediaDataModel";

	/**
	 * titleSuffixPattern：去除title的括号部分，例如将《我錯了(演唱会版)》的特殊版本形示去掉
	 * artistSeparatorPattern：分析title，例如：陈奕迅 - 我们好像
	 * */
	private static final Pattern titleSuffixPattern = Pattern
			.compile("^\\s*(.+)\\s*(\\(.+\\)*|（.+）*)$");
	/**
	 * Matches a title made of exactly two whitespace-free tokens joined by a hyphen. For "A - B",
	 * group 1 is "A" and group 2 is "B". For "A-B-C" the greedy first group gives "A-B" and "C". A
	 * side containing an inner space, such as a two-word name, makes the whole match fail, so such
	 * a title yields no artist/title variant.
	 */
	private static final Pattern artistSeparatorPattern = Pattern
			.compile("^\\s*(\\S+)\\s*-\\s*(\\S+)\\s*$");
	/**
	 * Holds the most recent SearchTask. searchMusic replaces it on every request, and cancelSearch
	 * acts only on the task currently stored here.
	 */
	SearchTask searchTask;
	/**
	 * Holds the exact, case-sensitive names that splitMediaInfo accepts as artists. List.contains
	 * scans the list linearly on each lookup. Entries that appear twice have no effect, because
	 * only membership is tested.
	 */
	private static final List<String> knownArtists = Arrays.asList(new String[] {"\u738b\u83f2", "\u9093\u7d2b\u68cb",
			"G.E.M.\u9093\u7d2b\u68cb", "\u51e4\u51f0\u4f20\u5947", "\u6c6a\u5cf0", "\u7b77\u5b50\u5144\u5f1f",
			"\u5f20\u5b66\u53cb", "\u5f20\u9753\u9896", "\u9648\u5955\u8fc5", "TFBOYS", "\u9093\u4e3d\u541b",
			"\u5f20\u60e0\u59b9", "Beyond", "\u7941\u9686", "\u5468\u6770\u4f26", "\u5f20\u6770", "\u674e\u7389\u521a",
			"\u9f99\u6885\u5b50", "\u5218\u5fb7\u534e", "\u964d\u592e\u5353\u739b", "\u7396\u6708\u5947\u8ff9",
			"\u6734\u6811", "\u9648\u6d01\u4eea", "\u5200\u90ce", "\u5c0f\u84d3\u857e\u7ec4\u5408", "\u90d1\u6e90",
			"\u51b7\u6f20", "\u6797\u4fca\u6770", "\u4f5a\u540d", "\u83ab\u6587\u851a", "A-Lin", "\u5f90\u826f",
			"\u4e4c\u5170\u56fe\u96c5", "\u5f20\u78a7\u6668", "\u674e\u5b97\u76db", "\u8bb8\u5d69", "\u7fa4\u661f",
			"\u6797\u5fd7\u70ab", "\u5f20\u5b87", "\u5d14\u5b50\u683c", "\u6881\u9759\u8339", "\u9648\u6167\u5a34",
			"\u97e9\u7ea2", "\u5b59\u71d5\u59ff", "\u738b\u529b\u5b8f", "\u5b59\u9732", "\u5f20\u56fd\u8363",
			"\u8bb8\u5dcd", "\u5353\u4f9d\u5a77", "\u90d1\u94a7", "Kelly Clarkson", "\u5218\u82e5\u82f1",
			"\u5f20\u4fe1\u54f2", "\u5f20\u96e8\u751f", "\u9e7f\u6657", "\u9f9a\u73a5", "\u621a\u8587",
			"\u5927\u5e86\u5c0f\u82b3", "\u6768\u5764", "DJ\u5c0f\u53ef", "\u9ad8\u5b89", "\u9f50\u79e6",
			"\u674e\u514b\u52e4", "\u8c2d\u548f\u9e9f", "\u738b\u6770", "\u66f2\u5a49\u5a77", "\u738b\u9e9f",
			"\u7eaf\u97f3\u4e50", "\u5468\u534e\u5065", "EXO", "\u6797\u5fc6\u83b2", "\u6885\u8273\u82b3",
			"\u5468\u4f20\u96c4", "\u7686\u5927\u6b22\u559c", "\u4e94\u6708\u5929", "Maroon 5",
			"\u513f\u7ae5\u6b4c\u66f2", "\u5e84\u5fc3\u598d", "\u8427\u656c\u817e", "\u674e\u8363\u6d69",
			"\u90a3\u82f1", "\u5bb9\u4e2d\u5c14\u7532", "\u738b\u7ece\u9f99", "\u513f\u6b4c", "T-ara",
			"\u90c1\u53ef\u552f", "\u6768\u94b0\u83b9", "\u4f0d\u4f70", "\u4efb\u8d24\u9f50", "\u8521\u4f9d\u6797",
			"\u5b59\u6960", "\u6768\u5b50\u59d7", "\u8427\u4e9a\u8f69", "\u9648\u767e\u5f3a", "\u5927\u54f2",
			"\u5f6d\u4f73\u6167", "Secret Garden", "\u53e4\u7b5d", "\u97e9\u5b9d\u4eea", "\u77f3\u8fdb", "S.H.E",
			"\u6768\u5b97\u7eac", "\u7fbd\u6cc9", "\u5b59\u5b50\u6db5", "\u6797\u6d77", "\u9648\u745e",
			"\u6797\u5ba5\u5609", "Michael Jackson", "\u5e9e\u9f99", "\u674e\u7426", "\u9ed1\u9e2d\u5b50",
			"\u8521\u7434", "Lady Gaga", "\u9ad8\u80dc\u7f8e", "\u5b8b\u7956\u82f1", "The Daydream",
			"\u5c11\u5973\u65f6\u4ee3", "\u97e9\u78ca", "Westlife", "\u9648\u5b66\u51ac", "Sarah McLachlan",
			"\u66f9\u683c", "\u9676\u5586", "\u7f57\u5927\u4f51", "\u5e9e\u9ea6\u90ce", "Demi Lovato", "\u91d1\u838e",
			"\u674e\u95f0\u73c9", "\u674e\u5b87\u6625", "\u4fe1\u4e50\u56e2", "\u80ce\u6559\u97f3\u4e50",
			"\u8bb8\u8339\u82b8", "\u970d\u5c0a", "\u738b\u84c9", "\u80e1\u5f66\u658c", "\u8303\u73ae\u742a",
			"\u5c0f\u67ef", "\u8d39\u7389\u6e05", "\u52a8\u529b\u706b\u8f66", "\u53e4\u5de8\u57fa", "\u9b4f\u6668",
			"A Fine Frenzy", "A-Lin", "ABBA", "AC/DC", "ADELE", "AKB48", "AOA", "Adam Lambert", "Adam Levine",
			"Aerosmith", "After School", "Ailee", "Air Supply", "Akon", "Alan Jackson", "Alan Silvestri", "Alesso",
			"Alex", "Alicia Keys", "Alin", "Alison Krauss", "Alizee", "Aloe Blacc", "Amy Diamond", "Amy Grant",
			"Amy Winehouse", "Anastacia", "Andrea Bocelli", "Andrew Lloyd Webber", "Andy williams", "Angelababy",
			"Ani Choying Drolma", "Apink", "Aqua", "Ariana Grande", "Asher Book", "Ashlee Simpson", "Atomic Kitten",
			"Audio Machine", "Avicii", "Avril Lavigne", "\u5965\u65af\u5361", "\u5965\u65af\u5361\u91d1\u66f2",
			"\u5965\u7279\u66fc", "\u5b89\u4e03\u70ab", "\u5b89\u4e0e\u9a91\u5175", "\u5b89\u4e1c\u9633",
			"\u5b89\u4ee5\u8f69", "\u5b89\u53c8\u742a", "\u5b89\u5ba4\u5948\u7f8e\u60e0", "\u5b89\u7425",
			"\u5cb8\u90e8\u771f\u660e", "\u7231\u4e50\u56e2", "\u7231\u6735\u5973\u5b69", "\u827e\u5c14\u80af",
			"\u827e\u6021\u826f", "\u827e\u6b4c", "\u827e\u83f2", "\u827e\u8587\u513f", "\u963f\u5170", "\u963f\u5b9d",
			"\u963f\u5e7c\u6735", "\u963f\u6084", "\u963f\u6728", "\u963f\u6728\u53e4\u695e", "\u963f\u6735",
			"\u963f\u6743", "\u963f\u675c", "\u963f\u6851", "\u963f\u70b3", "\u963f\u725b", "\u963f\u8086",
			"\u963f\u91cc\u90ce", "\u963f\u96c5", "\u963f\u9c81\u963f\u5353", "\u963f\u9f99\u6b63\u7f61", "B.O.B",
			"B1A4", "BAAD", "BEAST", "BGM", "BWO", "BY2", "Babyface", "Backstreet Boys", "Bandari", "Bee Gees", "Berry",
			"Beyonce", "Beyond", "Bianca Ryan", "Big Sean", "BigBang", "Blue", "Blue Foundation", "Blue Stahli",
			"Blue Swede", "BoBo", "Bob Dylan", "Bob Marley", "Bon Jovi", "Boney M.", "Boyzone", "Brad Paisley",
			"Brandi Carlile", "Brian McKnight", "Britney spears", "Brown Eyed Girls", "Bruno Mars", "Bryan Adams",
			"\u4fdd\u7f57\u00b7\u83ab\u91cc\u54c0", "\u516b\u53ea\u773c", "\u51b0\u6dc7", "\u52c3\u62c9\u59c6\u65af",
			"\u5305\u5a1c\u5a1c", "\u5317\u4eac\u5929\u4f7f\u5408\u5531\u56e2", "\u5b9d\u513f",
			"\u5b9d\u5b9d\u7684\u97f3\u4e50\u82b1\u56ed", "\u5df4\u54c8\u5c14\u53e4\u4e3d", "\u5df4\u6851",
			"\u5e03\u4ec1\u5df4\u96c5\u5c14", "\u5e03\u5170\u59ae", "\u66b4\u6797", "\u672c\u516e", "\u672c\u591aRuRu",
			"\u68d2\u68d2\u5802", "\u6bd5\u4e66\u5c3d", "\u6bd5\u590f", "\u6ce2\u62c9", "\u6ee8\u5d0e\u6b65",
			"\u73ed\u5f97\u745e", "\u767d\u51b0", "\u767d\u5b89", "\u767d\u5ba2", "\u767d\u65e5\u68a6",
			"\u767d\u667a\u82f1", "\u767d\u739b\u591a\u5409", "\u767d\u767e\u4f55", "\u767d\u96ea", "\u78a7\u5a1c",
			"\u80cc\u666f\u97f3\u4e50", "\u82ad\u6bd4", "\u8d1d\u591a\u82ac", "CNBLUE", "CRITTY", "Calvin Harris",
			"Carla Bruni", "Carly Rae Jepsen", "Carly Simon", "Carpenters", "Carrie Underwood", "Cascada", "Cat Power",
			"Cat Stevens", "Cecile Corbel", "Celine Dion", "Celtic Woman", "Charlene", "Charli XCX", "Charlie Byrd",
			"Chen", "Cheryl Cole", "Chingy", "Chris Brown", "Chris Garneau", "Chris Medina", "Christina Aguilera",
			"Christina Perri", "Clean Bandit", "Club 8", "Colbie Caillat", "Coldplay", "Corinne Bailey Rae",
			"Craig David", "Crayon Pop", "Crazy Frog", "Crush", "\u4ed3\u6728\u9ebb\u8863", "\u4fa7\u7530",
			"\u521d\u97f3\u672a\u6765", "\u5d14\u4eac\u6d69", "\u5d14\u5065", "\u5d14\u5929\u742a",
			"\u5d14\u5b50\u683c", "\u5ddd\u4e95\u61b2\u6b21", "\u5ddd\u5b50", "\u5e38\u5b89", "\u5e38\u601d\u601d",
			"\u5e38\u77f3\u78ca", "\u5e38\u827e\u975e", "\u5e38\u9759", "\u6210\u516c\u4eae", "\u6210\u65b9\u5706",
			"\u6210\u6797\u6c5f\u63aa", "\u6210\u8bd7\u4eac", "\u6210\u9f99", "\u624d\u65e6\u5353\u739b",
			"\u6625\u5929", "\u6625\u96f7", "\u6668\u7199", "\u66f9\u5349\u5a1f", "\u66f9\u5bc5", "\u66f9\u65b9",
			"\u66f9\u683c", "\u66f9\u78ca", "\u66f9\u8299\u5609", "\u66f9\u8d8a", "\u66f9\u8f69\u5bbe",
			"\u67e5\u53ef\u6b23", "\u67f4\u53ef\u592b\u65af\u57fa", "\u6a59\u5b50\u7126\u7cd6",
			"\u6b21\u4ec1\u592e\u5b97", "\u7a0b\u54cd", "\u7a0b\u7433", "\u7eaf\u97f3\u4e50",
			"\u8349\u539f\u6b4c\u66f2", "\u8349\u8722", "\u8521\u4f9d\u6797", "\u8521\u5065\u96c5",
			"\u8521\u5353\u598d", "\u8521\u56fd\u5e86", "\u8521\u56fd\u6743", "\u8521\u598d", "\u8521\u5e78\u5a1f",
			"\u8521\u65fb\u4f51", "\u8521\u6df3\u4f73", "\u8521\u7434", "\u8521\u79cb\u51e4", "\u8d85\u597d\u542c",
			"\u8f66\u7ee7\u94c3", "\u8f66\u9759\u5b50", "\u8fdf\u5fd7\u5f3a", "\u957f\u6625\u866b\u5b50",
			"\u9648\u4f1f\u9706", "\u9648\u5174\u745c", "\u9648\u51a0\u5e0c", "\u9648\u51a0\u84b2", "\u9648\u529b",
			"\u9648\u52bf\u5b89", "\u9648\u52cb\u5947", "\u9648\u5347", "\u9648\u548f", "\u9648\u5764",
			"\u9648\u5929\u7ea2", "\u9648\u5955\u8fc5", "\u9648\u598d\u5e0c", "\u9648\u5a1f\u513f",
			"\u9648\u5b66\u51ac", "\u9648\u5c0f\u4e91", "\u9648\u5c0f\u6625", "\u9648\u5c11\u534e", "\u9648\u5f71",
			"\u9648\u601d\u5b89", "\u9648\u601d\u601d", "\u9648\u601d\u6210", "\u9648\u60a6", "\u9648\u6167\u5a34",
			"\u9648\u6167\u7433", "\u9648\u65ed", "\u9648\u660e", "\u9648\u660e\u771f", "\u9648\u661f", "\u9648\u6653",
			"\u9648\u6653\u4e1c", "\u9648\u67cf\u5b87", "\u9648\u67cf\u9716", "\u9648\u695a\u751f",
			"\u9648\u6d01\u4eea", "\u9648\u6dd1\u6866", "\u9648\u7389\u5efa", "\u9648\u73ca\u59ae", "\u9648\u7433",
			"\u9648\u745e", "\u9648\u767e\u5f3a", "\u9648\u7ea2", "\u9648\u7eee\u8d1e", "\u9648\u7f8e\u60e0",
			"\u9648\u7fbd\u51e1", "\u9648\u7fd4", "\u9648\u8bd7\u6167", "\u9648\u8d6b", "\u9648\u96c5\u68ee",
			"\u9648\u96f7", "\u9648\u97f5\u82e5", "DJ", "DJ OKAWARI", "DJ YiXiu", "DJ\u4f55\u9e4f", "DJ\u5c0f\u53ef",
			"DJ\u6653\u82cf", "DJ\u821e\u66f2", "DJ\u9752\u57ce", "Daft Punk", "Dame Moura Lympany", "Dan Fogelberg",
			"Dana Winner", "Dance Flow", "Daniel Powter", "Darin", "Darren Hayes", "Dave Koz", "Davichi",
			"David Archuleta", "David Garrett", "David Guetta", "Daz Sampson", "Declan Galbraith", "Deep Side", "Della",
			"Delta Goodrem", "Demi Lovato", "Deutschland sucht den Superstar", "Dia Frampton", "Diana Krall",
			"Diana Ross", "Dido", "Disney", "Disneyland Children,s Sing-Along Chorus", "Don mclean", "Donna Lewis",
			"Doris Day", "Dreamtale", "djAcun\u963f\u5b58", "dj\u6ce2\u4ed4", "dj\u963fk", "\u4e01\u4e01",
			"\u4e01\u4e8e", "\u4e01\u5f53", "\u4e1c\u57ce\u536b", "\u4e1c\u65b9\u4f20\u5947",
			"\u4e1c\u65b9\u4f9d\u4f9d", "\u4e1c\u65b9\u795e\u8d77", "\u4e1c\u65b9\u7ea2\u8273",
			"\u4e1c\u6765\u4e1c\u5f80", "\u4ee3\u96ef\u5947", "\u4ee3\u9752\u5854\u5a1c", "\u5200\u90ce",
			"\u52a8\u529b\u706b\u8f66", "\u52a8\u6f2b\u539f\u58f0", "\u5355\u51b2\u5cf0", "\u5355\u5c0f\u6e90",
			"\u5355\u8272\u51cc", "\u5730\u94c1\u5144\u5f1fT&T", "\u591a\u4eae", "\u5927\u51a2\u7231",
			"\u5927\u5408\u5531", "\u5927\u54f2", "\u5927\u5634\u5df4", "\u5927\u5b66\u751f\u64ad\u5ba2",
			"\u5927\u5b9d\u6cd5\u738b", "\u5927\u5c0fann", "\u5927\u5c0f\u59d0", "\u5927\u5c71",
			"\u5927\u5e86\u5c0f\u82b3", "\u5927\u5f20\u4f1f", "\u5927\u60b2\u5492", "\u5927\u63d0\u7434",
			"\u5e26\u6cea\u7684\u9c7c", "\u5fb7\u4e7e\u65fa\u59c6", "\u5fb7\u56fd\u6218\u8f66", "\u5fb7\u5fb7\u739b",
			"\u6234\u4f69\u59ae", "\u6234\u5a06", "\u6234\u7231\u73b2", "\u6234\u7389\u5f3a", "\u675c\u5fb7\u4f1f",
			"\u675c\u6b4c", "\u675c\u96ef\u5a9e", "\u6bb5\u4e3d\u9633", "\u6bb5\u5343\u5bfb", "\u6bb5\u94f6\u83b9",
			"\u7535\u5b50\u7434", "\u7535\u5f71\u539f\u58f0", "\u7535\u89c6\u5267", "\u7535\u89c6\u539f\u58f0",
			"\u8463\u6587\u534e", "\u8463\u8d1e", "\u8fbe\u660e\u4e00\u6d3e", "\u8fea\u514b\u725b\u4ed4",
			"\u9093\u4e3d\u541b", "\u9093\u4e3d\u6b23", "\u9093\u6d01\u4eea", "\u9093\u7389\u534e",
			"\u9093\u798f\u5982", "\u9093\u8d85", "EXID", "EXO", "EXO-K", "EXO-M", "Eagles", "Ed Calle", "Ed Sheeran",
			"Egil Olsen", "Eleni Karaindrou", "Ella Henderson", "Ellie Goulding", "Elton John", "Elvis Presley",
			"Emilia", "Eminem", "English Chamber Orchestra", "Enigma", "Ennio Morricone", "Enrique Iglesias", "Enya",
			"Epik High", "Era", "Eric Clapton", "Escala", "Esna", "Ethno Music Project", "Evanescence",
			"Every Single Day", "egoist", "\u4e8c\u624b\u73ab\u7470", "\u4e8c\u80e1", "\u4e8c\u80e1\u72ec\u594f",
			"\u513f\u6b4c", "\u513f\u7ae5\u5408\u5531\u56e2", "\u513f\u7ae5\u6545\u4e8b", "\u513f\u7ae5\u6b4c\u66f2",
			"\u989d\u5c14\u53e4\u7eb3\u4e50\u961f", "F4", "FTISLAND", "Faith Hill", "Fall Out Boy", "Feist", "Fergie",
			"Five For Fighting", "Flo Rida", "Florida Georgia Line", "Flying Steps", "Fool S Garden", "Fort Minor",
			"Frank Sinatra", "Frankie Valli", "Fred Coury", "Free Party", "Fun.", "f(x)", "fripSide", "\u4ed8\u5a1c",
			"\u4ed8\u7b1b\u58f0", "\u4ed8\u7b1b\u751f", "\u4f5b\u5149\u5c71\u68b5\u5457\u56e2",
			"\u4f5b\u6559\u6b4c\u66f2", "\u4f5b\u6559\u97f3\u4e50", "\u4f5b\u66f2", "\u4f5b\u6b4c",
			"\u4f5b\u6daf\u7ec4\u5408", "\u4f5b\u7ecf", "\u51af\u6653\u6cc9", "\u51af\u66e6\u59a4", "\u51e1\u4eba",
			"\u51e4\u51f0\u4f20\u5947", "\u51e4\u821e\u4e5d\u5929", "\u51e4\u98de\u98de",
			"\u53cd\u5149\u955c\u4e50\u961f", "\u53d1\u70e7\u8bd5\u97f3\u789f", "\u65b9\u529b\u7533",
			"\u65b9\u5927\u540c", "\u65b9\u5b63\u60df", "\u65b9\u70af\u9554", "\u65b9\u96c5\u8d24", "\u67ab\u6865",
			"\u6a0a\u51e1", "\u6a0a\u5c11\u534e", "\u6a0a\u6850\u821f", "\u6a0a\u7af9\u9752", "\u8303\u51b0\u51b0",
			"\u8303\u5b97\u6c9b", "\u8303\u601d\u5a01", "\u8303\u6587\u82b3", "\u8303\u6653\u8431",
			"\u8303\u6d77\u8363", "\u8303\u73ae\u742a", "\u8303\u7433\u7433", "\u8303\u9038\u81e3",
			"\u8d39\u7389\u6e05", "\u8d39\u7fd4", "\u9632\u5f39\u5c11\u5e74\u56e2", "\u975e\u4e3b\u6d41",
			"\u98de\u513f\u4e50\u56e2", "\u98de\u8f6e\u6d77", "G-Dragon", "G.E.M.\u9093\u7d2b\u68cb", "GALA",
			"GD X TAEYANG", "GOT7", "Gareth Gates", "Gary", "George Michael", "George Winston", "Girl,s Day", "Giulia",
			"Glee Cast", "Gotye", "Green Day", "Gregorian", "Greyson Chance", "Groove Coverage", "Guns N, Roses",
			"\u5149\u826f", "\u5173\u5586", "\u5173\u5fc3\u598d", "\u5173\u6000", "\u5173\u6b63\u6770",
			"\u5173\u6cfd\u6960", "\u5173\u6dd1\u6021", "\u5173\u7267\u6751", "\u5173\u83ca\u82f1",
			"\u5173\u8d35\u654f", "\u53e4\u5178\u97f3\u4e50", "\u53e4\u5251\u5947\u8c2d", "\u53e4\u5929\u4e50",
			"\u53e4\u5de8\u57fa", "\u53e4\u7434", "\u53e4\u7b5d", "\u53e4\u7b5d\u4f5b\u8d5e", "\u572d\u8d24",
			"\u5bab\u5d0e\u9a8f", "\u641e\u7b11\u6b4c\u66f2", "\u6839\u5477", "\u683c\u5b50\u516e", "\u683c\u683c",
			"\u6842\u96e8\u6fdb", "\u6b4c\u624b\u7693\u5929", "\u6b4c\u6d74\u68ee", "\u704c\u7bee\u9ad8\u624b",
			"\u7518\u840d", "\u7518\u96c5\u4e39", "\u7ba1\u5e73\u6e56", "\u8c37\u6751\u65b0\u53f8",
			"\u8d35\u65cf\u4e50\u56e2", "\u8fc7\u6c5f\u9f99", "\u90ed\u4e66\u7476", "\u90ed\u5170\u82f1",
			"\u90ed\u5bcc\u57ce", "\u90ed\u5c11\u6770", "\u90ed\u5cf0", "\u90ed\u5fb7\u7eb2", "\u90ed\u6b22",
			"\u90ed\u71d5", "\u90ed\u73b2", "\u90ed\u7f8e\u7f8e", "\u90ed\u91c7\u6d01", "\u90ed\u9759", "\u94a2\u7434",
			"\u94a2\u7434\u66f2", "\u9769\u547d\u6b4c\u66f2", "\u987e\u5cf0", "\u987e\u8389\u96c5",
			"\u9ad8\u51cc\u98ce", "\u9ad8\u539f\u7ea2", "\u9ad8\u592b", "\u9ad8\u5b89", "\u9ad8\u5c71\u6797",
			"\u9ad8\u660e\u9a8f", "\u9ad8\u67ab", "\u9ad8\u68a8\u5eb7\u6cbb", "\u9ad8\u7ef4\u90a3",
			"\u9ad8\u8000\u592a", "\u9ad8\u80dc\u7f8e", "\u9ad8\u8fdb", "\u9ad8\u8fdb&\u5c0f\u6c88\u9633",
			"\u9f9a\u73a5", "\u9f9a\u7433\u5a1c", "HI SUHYUN", "HITA", "Hans Zimmer", "Hari", "Hayley Westenra",
			"Hello Venus", "Henry", "Herbert von Karajan", "High School Musical Cast", "Hilary Duff", "Howard Shore",
			"Hozier", "Hurts", "\u4f55\u52c7", "\u4f55\u665f\u94ed", "\u4f55\u66fc\u5a77", "\u4f55\u6d01",
			"\u4f55\u6da6\u4e1c", "\u4f55\u7085", "\u4f55\u771f\u771f", "\u4f55\u9759", "\u4f55\u97f5\u8bd7",
			"\u4f55\u9f99\u96e8", "\u4faf\u5b9d\u6797", "\u4faf\u6e58\u5a77", "\u4faf\u78ca", "\u4faf\u78ca",
			"\u534e\u58f0\u513f\u7ae5\u5408\u5531\u56e2", "\u534e\u5c11\u7fcc", "\u534e\u6668\u5b87",
			"\u534e\u8bed\u7fa4\u661f", "\u5408\u5531", "\u540e\u5f26", "\u540e\u8857\u7537\u5b69", "\u542b\u7b11",
			"\u547c\u65af\u695e", "\u548c\u7530\u5149\u53f8", "\u54c8\u7433", "\u56de\u97f3\u54e5",
			"\u597d\u59b9\u59b9\u4e50\u961f", "\u6643\u513f", "\u676d\u5929\u742a", "\u676d\u5a07",
			"\u6a2a\u5c71\u83c1\u513f", "\u6b22\u5b50", "\u6cb3\u56fe", "\u6cb3\u9759\u9759", "\u6d2a\u4f69\u745c",
			"\u6d2a\u5353\u7acb", "\u6d2a\u78ca", "\u6d69\u701a", "\u6d77\u6960", "\u6d77\u751f", "\u6d77\u8d3c\u738b",
			"\u6d77\u9e23\u5a01", "\u6d77\u9f9f\u5148\u751f", "\u706b\u5f71\u5fcd\u8005", "\u706b\u98ce",
			"\u7ea2\u6708", "\u7ea2\u697c\u68a6", "\u7ea2\u8272\u6447\u6eda", "\u80e1\u4f1f\u7acb", "\u80e1\u5175",
			"\u80e1\u529b", "\u80e1\u590f", "\u80e1\u5f66\u658c", "\u80e1\u5fb7\u592b", "\u80e1\u626c\u7433",
			"\u80e1\u6768\u6797", "\u80e1\u677e\u534e", "\u80e1\u6b4c", "\u80e1\u6d77\u6cc9", "\u80e1\u827e\u5f64",
			"\u82b1\u513f\u4e50\u961f", "\u82b1\u7ca5", "\u846b\u82a6\u4e1d", "\u8861\u8d8a", "\u8d3a\u4e00\u822a",
			"\u90dd\u4e91", "\u970d\u52c7", "\u970d\u5c0a", "\u970d\u5efa\u534e", "\u97e9\u4fe1", "\u97e9\u518d\u82ac",
			"\u97e9\u56fd\u539f\u58f0\u5e26", "\u97e9\u5b9d\u4eea", "\u97e9\u5e9a", "\u97e9\u627f\u7fbd",
			"\u97e9\u6676", "\u97e9\u78ca", "\u97e9\u7ea2", "\u97e9\u96ea", "\u97e9\u96f7", "\u9e3f\u96c1\u7ec4\u5408",
			"\u9ec4\u4e3d\u73b2", "\u9ec4\u4e49\u8fbe", "\u9ec4\u4e59\u73b2", "\u9ec4\u51ef\u82b9", "\u9ec4\u52c7",
			"\u9ec4\u54c1\u6e90", "\u9ec4\u56fd\u4fca", "\u9ec4\u5723\u4f9d", "\u9ec4\u5927\u709c", "\u9ec4\u5b89",
			"\u9ec4\u5bb6\u9a79", "\u9ec4\u5c0f\u7425", "\u9ec4\u5efa\u4e3a", "\u9ec4\u5f81", "\u9ec4\u601d\u5a77",
			"\u9ec4\u6167\u97f3", "\u9ec4\u6653\u660e", "\u9ec4\u683c\u9009", "\u9ec4\u6885\u620f",
			"\u9ec4\u6c38\u707f", "\u9ec4\u6c5f\u7434", "\u9ec4\u6cbe", "\u9ec4\u6d77\u6ce2", "\u9ec4\u6e24",
			"\u9ec4\u6e58\u6021", "\u9ec4\u707f", "\u9ec4\u78ca", "\u9ec4\u7acb\u884c", "\u9ec4\u7eee\u73ca",
			"\u9ec4\u8000\u660e", "\u9ec4\u8212\u9a8f", "\u9ec4\u82f1", "\u9ec4\u83ba\u83ba", "\u9ec4\u8d2f\u4e2d",
			"\u9ec4\u9605", "\u9ec4\u96c5\u8389", "\u9ec4\u9711", "\u9ec4\u97f5\u73b2", "\u9ec4\u9e64\u7fd4",
			"\u9ec4\u9f84", "\u9ed1Girl", "\u9ed1\u6492", "\u9ed1\u767d", "\u9ed1\u8c79\u4e50\u961f",
			"\u9ed1\u9e2d\u5b50", "\u9ed1\u9f99", "IU", "Idina Menzel", "Iggy Azalea", "Imagine Dragons",
			"Immediate Music", "Infinite", "Ingrid Michaelson", "Itzhak Perlman", "JS", "JYJ", "Jack Johnson",
			"Jake Bugg", "James Blunt", "James Horner", "James Last", "Jan A.P. Kaczmarek", "Janet Jackson",
			"Jason Chen", "Jason Derulo", "Jason Mraz", "Jason Wade", "Jason Walker", "Jay-Z", "Jem", "Jennifer Lopez",
			"Jesse McCartney", "Jessie J", "Jewel", "Jim Brickman", "Joan Baez", "Joe Satriani", "Joel Hanson",
			"John Denver", "John Legend", "John Lennon", "John Mayer", "John Williams", "Johnny Cash", "Joshua Radin",
			"Julio Iglesias", "July", "Justin Bieber", "Justin Timberlake", "\u4e45\u77f3\u8ba9",
			"\u4ea4\u8c0a\u821e\u66f2", "\u4eac\u5267", "\u519b\u65c5\u6b4c\u66f2", "\u519b\u6b4c",
			"\u52a0\u52d2\u6bd4\u6d77\u76d7", "\u52b2\u821e\u56e2", "\u5409\u514b\u96bd\u9038", "\u5409\u7279\u5df4",
			"\u5409\u7530\u4e9a\u7eaa\u5b50", "\u57fa\u7763\u6559\u6b4c\u66f2", "\u59dc\u4f51\u6cfd",
			"\u59dc\u7389\u9633", "\u59dc\u80b2\u6052", "\u59dc\u9e4f", "\u5bb6\u5bb6", "\u656c\u5584\u5a9b",
			"\u666f\u5c97\u5c71", "\u6770\u514b\u900a", "\u6c5f\u5357", "\u6c5f\u6620\u84c9", "\u6c5f\u667a\u6c11",
			"\u6c5f\u6d9b", "\u6c5f\u6dd1\u5a1c", "\u6c5f\u73ca", "\u6c5f\u7f8e\u742a", "\u6c5f\u8559",
			"\u6c5f\u8bed\u6668", "\u7396\u6708\u5947\u8ff9", "\u7686\u5927\u6b22\u559c", "\u7b80\u7ea2",
			"\u7eaa\u654f\u4f73", "\u7eaa\u6653\u658c", "\u7ecf\u5178\u8001\u6b4c", "\u848b\u5927\u4e3a",
			"\u848b\u5fd7\u5149", "\u848b\u96ea\u513f", "\u8d3e\u9752", "\u8d3e\u9e4f\u82b3", "\u91d1\u4e45\u54f2",
			"\u91d1\u5357\u73b2", "\u91d1\u57ce", "\u91d1\u57ce\u6b66", "\u91d1\u5a03\u5a03", "\u91d1\u5fd7\u6587",
			"\u91d1\u6c60", "\u91d1\u6cf0\u598d", "\u91d1\u6cf0\u5b87", "\u91d1\u6d77\u5fc3", "\u91d1\u6da6\u5409",
			"\u91d1\u79c0\u8d24", "\u91d1\u838e", "\u91d1\u8d24\u91cd", "\u91d1\u8d35\u665f",
			"\u91d1\u8fbe\u83b1\u82b1", "\u91d1\u949f\u56fd", "\u91d1\u96c5\u4e2d", "\u9526\u7ee3\u4e8c\u91cd\u5531",
			"\u964d\u592e\u5353\u739b", "K.Will", "K.Williams", "Kalafina", "Kanye West", "Kara", "Katie Melua",
			"Katy Perry", "Ke$ha", "Keane", "Keith urban", "Kelly Clarkson", "Kelly Mack", "Kenny G", "Kenny Rogers",
			"Keren Ann", "Kevin Kern", "Keyshia Cole", "Kim Yarbrough", "Kris Allen", "Kylie Minogue", "kiroro",
			"\u51ef\u6587\u54c8\u91cc\u65af", "\u5361\u519c", "\u5361\u5947\u793e", "\u5361\u62c9\u626c",
			"\u5361\u6d1b\u513f", "\u53e3\u7434", "\u53ef\u7c73\u5c0f\u5b50", "\u5b54\u4ee4\u5947",
			"\u5feb\u4e50\u5bb6\u65cf", "\u67ef\u4ee5\u654f", "\u67ef\u53d7\u826f", "\u67ef\u9707\u4e1c",
			"\u7b77\u5b50\u5144\u5f1f", "LYN", "Lady Antebellum", "Lady Gaga", "Lana Del Rey", "Laura Fygi",
			"Lee Ssang", "Lene Marlin", "Lenka", "Leona Lewis", "Leonard Cohen", "Libera", "LifeHouse", "Lil Wayne",
			"Lily Allen", "Linda Eder", "Lindsey Stirling", "Linked Horizon", "Linkin Park", "Lionel Richie",
			"Little Boots", "Lorde", "Lorne Balfe", "Lou Reed", "Louis Armstrong", "Lovelyz", "Lovestoned",
			"Ludovico Einaudi", "lmfao", "\u4e3d\u6c5f\u5c0f\u5029", "\u4e50\u6850", "\u4e50\u7ae5\u97f3\u4e50\u5bb6",
			"\u4e71\u611f\u89c9", "\u516d\u54f2", "\u5170\u5361\u63aa", "\u51b7\u6f20", "\u5218\u4e00\u796f",
			"\u5218\u4e09\u59d0", "\u5218\u4ea6\u83f2", "\u5218\u4f73", "\u5218\u5141\u4e50", "\u5218\u51b2",
			"\u5218\u529b\u626c", "\u5218\u53ef", "\u5218\u548c\u521a", "\u5218\u5609\u4eae", "\u5218\u5927\u6210",
			"\u5218\u5a9b\u5a9b", "\u5218\u5b9d\u745e", "\u5218\u5bb6\u660c", "\u5218\u5c0f\u6167",
			"\u5218\u5c0f\u831c", "\u5218\u5ead\u7fbd", "\u5218\u5f69\u661f", "\u5218\u5fb7\u534e", "\u5218\u5fc3",
			"\u5218\u5ffb", "\u5218\u601d\u4f1f", "\u5218\u601d\u6db5", "\u5218\u607a\u540d", "\u5218\u607a\u5a01",
			"\u5218\u60dc\u541b", "\u5218\u6587\u6b63", "\u5218\u658c", "\u5218\u660e\u8f89", "\u5218\u6653",
			"\u5218\u6b22", "\u5218\u6d9b", "\u5218\u73c2\u77e3", "\u5218\u745e\u7426", "\u5218\u754a\u5b8f",
			"\u5218\u7d2b\u73b2", "\u5218\u7f8e\u541b", "\u5218\u82b3", "\u5218\u82e5\u82f1", "\u5218\u8bd7\u8bd7",
			"\u5218\u96c5\u5a77", "\u52b1\u5fd7\u6b4c\u66f2", "\u5362\u51a0\u5ef7", "\u5362\u51ef\u5f64",
			"\u5362\u5de7\u97f3", "\u5362\u5e7f\u4ef2", "\u5415\u601d\u6e05", "\u5415\u65b9", "\u5415\u7ee7\u5b8f",
			"\u5415\u8587", "\u5415\u96ef", "\u5ed6\u660c\u6c38", "\u62c9\u4e01\u821e\u66f2", "\u674e\u4e39\u9633",
			"\u674e\u4e3d\u82ac", "\u674e\u4e91\u8fea", "\u674e\u4ee3\u6cab", "\u674e\u4f73\u7490",
			"\u674e\u4f73\u8587", "\u674e\u5065", "\u674e\u514b\u52e4", "\u674e\u51b0\u51b0", "\u674e\u5251\u9752",
			"\u674e\u53cc\u6c5f", "\u674e\u5584\u59ec", "\u674e\u5723\u6770", "\u674e\u590f\u6021",
			"\u674e\u59d7\u6bb7\u5584\u97f3", "\u674e\u5a1c", "\u674e\u5b5d\u5229", "\u674e\u5b87\u6625",
			"\u674e\u5b97\u76db", "\u674e\u5ef6\u4eae", "\u674e\u5f18\u57fa", "\u674e\u5fd7\u6d32",
			"\u674e\u5fd7\u8f89", "\u674e\u601d\u7433", "\u674e\u6167\u73cd", "\u674e\u627f\u54f2",
			"\u674e\u654f\u9550", "\u674e\u6613\u5cf0", "\u674e\u6625\u6ce2", "\u674e\u6653\u6770", "\u674e\u665f",
			"\u674e\u6b8a", "\u674e\u6cbb\u5ef7", "\u674e\u6cc9", "\u674e\u709c", "\u674e\u7389\u521a",
			"\u674e\u7396\u54f2", "\u674e\u739f", "\u674e\u73b2\u7389", "\u674e\u741b", "\u674e\u7426", "\u674e\u743c",
			"\u674e\u78a7\u534e", "\u674e\u7ef4", "\u674e\u7ef4\u771f", "\u674e\u7fbf\u6167", "\u674e\u7fca\u541b",
			"\u674e\u80dc\u57fa", "\u674e\u8302\u5c71", "\u674e\u8363\u6d69", "\u674e\u884c\u4eae",
			"\u674e\u8c37\u4e00", "\u674e\u8d1e\u8d24", "\u674e\u8d35\u5e9c", "\u674e\u8fdb", "\u674e\u95f0\u73c9",
			"\u674e\u96c5\u5fae", "\u674e\u96e8\u513f", "\u674e\u96e8\u5bff", "\u674e\u9704\u4e91",
			"\u674e\u9b4f\u897f", "\u6797\u4e00\u4f73", "\u6797\u4e00\u5cf0", "\u6797\u4f9d\u6668",
			"\u6797\u4f9d\u8f6e", "\u6797\u4fca\u6770", "\u6797\u514b\u4ec1", "\u6797\u51e1", "\u6797\u5999\u53ef",
			"\u6797\u5b50\u7965", "\u6797\u5b87\u4e2d", "\u6797\u5ba5\u5609", "\u6797\u5cef", "\u6797\u5cf0",
			"\u6797\u5fc3\u5982", "\u6797\u5fc6\u83b2", "\u6797\u5fd7\u70ab", "\u6797\u5fd7\u7f8e",
			"\u6797\u5fd7\u9896", "\u6797\u6167\u73b2", "\u6797\u6167\u840d", "\u6797\u6653\u57f9", "\u6797\u6d77",
			"\u6797\u6d77\u5cf0", "\u6797\u6dd1\u5bb9", "\u6797\u7389\u82f1", "\u6797\u7433", "\u6797\u7fe0\u840d",
			"\u6797\u80af\u516c\u56ed", "\u6797\u80b2\u7fa4", "\u67f3\u5ca9", "\u6881\u4e00\u8d1e", "\u6881\u535a",
			"\u6881\u541b\u8bfa", "\u6881\u548f\u742a", "\u6881\u5fc3\u9890", "\u6881\u6587\u97f3",
			"\u6881\u6653\u96ea", "\u6881\u671d\u4f1f", "\u6881\u6c49\u6587", "\u6881\u9759\u8339", "\u697c\u5170",
			"\u6d1b\u5929\u4f9d", "\u6d6a\u6f2b\u6ee1\u5c4b", "\u7406\u67e5\u5fb7\u514b\u83b1\u5fb7\u66fc",
			"\u7f57\u4e2d\u65ed", "\u7f57\u5609\u826f", "\u7f57\u5927\u4f51", "\u7f57\u5bbe", "\u7f57\u5fc6\u8bd7",
			"\u7f57\u5fd7\u7965", "\u7f57\u6587", "\u7f57\u6d77\u82f1", "\u7f57\u7426", "\u7f57\u767e\u5409",
			"\u7f57\u9707\u73af", "\u8001\u72fc", "\u8001\u732b", "\u8001\u9e70\u4e50\u961f", "\u84dd\u53c8\u65f6",
			"\u84dd\u5929\u5408\u5531\u56e2", "\u84dd\u5fc3\u6e44", "\u84dd\u6ce2", "\u84dd\u742a\u513f",
			"\u84dd\u96e8", "\u8d56\u4f1f\u950b", "\u8def\u52c7", "\u8def\u7ae5", "\u8def\u7eee\u6b27",
			"\u8fde\u8bd7\u96c5", "\u90ce\u519b", "\u90ce\u6717", "\u94c3\u58f0", "\u9646\u6bc5",
			"\u96f6\u70b9\u4e50\u961f", "\u96f7\u4f73", "\u96f7\u5149\u590f", "\u96f7\u5a77",
			"\u96f7\u8499\u62c9\u666e", "\u96f7\u8bfa\u513f", "\u96f7\u9f99", "\u9e7f\u6657", "\u9ece\u660e",
			"\u9ece\u745e\u6069", "\u9f99\u4e95\u8bf4\u5531", "\u9f99\u519b", "\u9f99\u5343\u7389", "\u9f99\u5578",
			"\u9f99\u5954", "\u9f99\u6885\u5b50", "\u9f99\u732b\u7ec4\u5408", "\u9f99\u98d8\u98d8", "\u9f99\u98de",
			"M-Girls", "M2m", "MAGIC!", "MC", "MC\u5929\u4f51", "MC\u68a6", "MIC\u7537\u56e2", "Madonna", "Maksim",
			"Marc Anthony", "Maria Arredondo", "Mariah Carey", "Marilyn Manson", "Marit Larsen", "Mark Ronson",
			"Marketa Irglova", "Maroon 5", "Matthew Lien", "Maurizio Pollini", "Mc Hotdog", "Mc\u4e5d\u5c40",
			"Meghan Trainor", "Metallica", "Mi2", "Michael Bolton", "Michael Bubl&eacute;", "Michael Jackson",
			"Michael Learns To Rock", "Mika", "Miley Cyrus", "Modern Talking", "Monica", "Move", "Mr.", "Mr. Probz",
			"Muse", "My Little Airport", "mc\u6d2a\u78ca", "miss A", "moumoon", "\u540d\u4fa6\u63a2\u67ef\u5357",
			"\u58a8\u660e\u68cb\u5999", "\u5b5f\u5ead\u82c7", "\u5b5f\u6768", "\u5b5f\u6960", "\u5b5f\u9e4f",
			"\u6155\u5bb9\u6653\u6653", "\u6162\u6447", "\u660e\u73a5", "\u6885\u5170\u82b3", "\u6885\u8273\u82b3",
			"\u6885\u82b1\u4e09\u5f04", "\u68a6\u4e4b\u65c5", "\u68a6\u4e4b\u65c5\u5408\u5531\u7ec4\u5408",
			"\u68a6\u6d1b\u4f0a", "\u68a6\u7136", "\u68a6\u9e3d", "\u68c9\u82b1\u7cd6", "\u6bdb\u5b81",
			"\u6bdb\u6cfd\u5c11", "\u6bdb\u963f\u654f", "\u6c11\u6b4c", "\u6ee1\u6587\u519b", "\u6ee1\u6c5f",
			"\u7c73\u5a1c", "\u7c73\u7ebf", "\u83ab\u5c0f\u5a18", "\u83ab\u624e\u7279", "\u83ab\u6587\u851a",
			"\u83ab\u8273\u7433", "\u83ab\u831c\u831c", "\u83ab\u897f\u5b50\u8bd7", "\u83ab\u9732\u9732",
			"\u83ab\u9f99\u4e39", "\u8499\u514b", "\u8499\u9762\u54e5", "\u8611\u83c7\u5144\u5f1f",
			"\u871c\u96ea\u8587\u742a", "\u8fc8\u514b\u5b66\u6447\u6eda", "\u8fc8\u514b\u5c14 \u6770\u514b\u900a",
			"\u8fc8\u514b\u5c14\u6770\u514b\u900a", "\u95e8\u4e3d", "\u95e8\u5fb7\u5c14\u677e", "\u95fd\u5357\u6b4c",
			"\u95fd\u5357\u8bed\u6b4c\u66f2", "\u9a6c\u4e0a\u53c8", "\u9a6c\u5065\u5357", "\u9a6c\u5065\u6d9b",
			"\u9a6c\u535a", "\u9a6c\u53cb\u53cb", "\u9a6c\u5929\u5b87", "\u9a6c\u5e38\u80dc", "\u9a6c\u65ed\u4e1c",
			"\u9a6c\u6653\u68a6", "\u9a6c\u7389\u6d9b", "\u9a6c\u90c1", "\u9a6c\u9814", "\u9a6c\u98de", "N Sync",
			"Nat King Cole", "Natalie Imbruglia", "Natasha Bedingfield", "Ne-Yo", "Nell", "Nelly", "Nelly Furtado",
			"Nick Jonas", "Nickelback", "Nicki Minaj", "Nightwish", "Nirvana", "Norah Jones", "\u502a\u5b89\u4e1c",
			"\u502a\u96c5\u4e30", "\u5357\u5408\u6587\u6597", "\u5357\u5f81\u5317\u6218", "\u5357\u62f3\u5988\u5988",
			"\u5357\u65b9\u4e8c\u91cd\u5531", "\u5357\u98ce", "\u5973\u5b50\u5341\u4e8c\u4e50\u574a",
			"\u725b\u5976\u5496\u5561", "\u725b\u671d\u9633", "\u7537\u58f0", "\u7537\u5973\u5bf9\u5531",
			"\u8042\u7433\u5cf0", "\u8042\u94a7", "\u90a3\u82f1", "ONE OK ROCK", "Oasis", "Olivia Ong", "Olly Murs",
			"One Direction", "OneRepublic", "Owl City", "\u6b27\u5f1f", "\u6b27\u5f97\u6d0b",
			"\u6b27\u7f8e\u7ecf\u5178", "\u6b27\u7f8e\u7ecf\u5178\u82f1\u6587\u6b4c\u66f2", "\u6b27\u8c6a",
			"\u6b27\u9633\u83f2\u83f2", "P!nk", "Passenger", "Paula DeAnda", "Pendulum", "Pentatonix", "Pet Shop Boys",
			"Pharrell Williams", "Pianoboy", "Pink", "Pink Floyd", "Pitbull", "Placebo", "Priscilla Ahn", "Psy",
			"Pure Music", "\u54c1\u51a0", "\u5e73\u5b89", "\u5e9e\u6653\u5b87", "\u5e9e\u9ea6\u90ce", "\u5e9e\u9f99",
			"\u5f6d\u4e3d\u4e3d", "\u5f6d\u4e3d\u5a9b", "\u5f6d\u4eae", "\u5f6d\u4f73\u6167", "\u5f6d\u6e05",
			"\u5f6d\u7f9a", "\u5f6d\u91ce\u65b0\u513f\u6b4c", "\u5f6d\u9752", "\u6734\u4fe1\u60e0",
			"\u6734\u5b5d\u4fe1", "\u6734\u667a\u598d", "\u6734\u6811", "\u6734\u6b63\u70ab", "\u6f58\u5b89\u90a6",
			"\u6f58\u5e7f\u76ca", "\u6f58\u73ae\u67cf", "\u6f58\u7f8e\u8fb0", "\u6f58\u8d8a\u4e91",
			"\u6f58\u957f\u6c5f", "\u88f4\u6da9\u742a", "\u9739\u96f3\u82f1\u96c4", "Queen", "\u4e03\u516c\u4e3b",
			"\u4e03\u6735\u7ec4\u5408", "\u4e54\u6770\u7acb\u5de8\u661f", "\u4e54\u6d0b", "\u4e54\u7ef4\u6021",
			"\u533a\u745e\u5f3a", "\u5343\u4e0e\u5343\u5bfb", "\u5343\u767e\u60e0", "\u5de7\u5343\u91d1",
			"\u6070\u6070", "\u6070\u6070\u821e\u66f2", "\u60c5\u6b4c\u4f34\u4fa3", "\u621a\u8587",
			"\u66f2\u5a49\u5a77", "\u66f2\u6cc9\u4e1e", "\u6743\u632f\u4e1c", "\u743c\u96ea\u5353\u739b",
			"\u7941\u9686", "\u79e6\u65f6\u660e\u6708", "\u7fa4\u661f", "\u8f7b\u97f3\u4e50", "\u90b1\u6c38\u4f20",
			"\u9752\u5c71\u9edb\u739b", "\u9752\u6625\u7f8e\u5c11\u5973", "\u9752\u71d5\u5b50\u6f14\u5531\u7ec4",
			"\u9752\u86d9\u4e50\u961f", "\u9752\u9e1f\u98de\u9c7c", "\u9f50\u5cf0", "\u9f50\u6668", "\u9f50\u79e6",
			"\u9f50\u8c6b", "R. Kelly", "Rachael Yamagata", "Radiohead", "Rain", "Rammstein", "Red Velvet",
			"Richard Clayderman", "Richard Marx", "Ricky Martin", "Rihanna", "Rixton", "Robbie Williams",
			"Robert Miles", "Robin Thicke", "Robynn&Kendy", "Rod Stewart", "Ronan Hardiman", "Ronan Keating", "Roxette",
			"Roy Kim", "\u4efb\u519b\u592a", "\u4efb\u5bb6\u8431", "\u4efb\u660c\u4e01", "\u4efb\u7136",
			"\u4efb\u8d24\u9f50", "\u4efb\u91cd", "\u4efb\u9759", "\u5bb9\u4e2d\u5c14\u7532", "\u5bb9\u7956\u513f",
			"\u65e5\u672cACG", "\u65e5\u672c\u539f\u58f0\u5e26", "\u65e5\u97e9\u7fa4\u661f", "\u9976\u5929\u4eae", "S",
			"S Club 7", "S.E.N.S.", "S.E.S", "S.H.E", "SHINee", "SNH48", "SPYAIR", "Sade", "Sam Levine", "Sam Smith",
			"Sara", "Sara Bareilles", "Sarah Brightman", "Sarah Connor", "Sarah McLachlan",
			"Savage Garden(\u91ce\u4eba\u82b1\u56ed)", "Scorpions", "Sean Kingston", "Secret Garden", "Selena Gomez",
			"Serebro", "Shakin, Stevens", "Shakira", "Shania Twain", "Shawn Colvin", "Shayne Ward", "Sia",
			"Simon & Garfunkel", "Simple Plan", "Sin&eacute;Ad O Connor", "Sissel", "Sistar", "Skeeter Davis",
			"Skrillex", "Smile", "Sofia Jannok", "Soler", "Sophie Zelmani", "Soundtrack", "SpeXial", "Spice Girls",
			"Stacey Kent", "Stan Getz", "Stan Whitmire", "Standfast", "Stellar", "Sting", "Suede", "Sum 41",
			"Sunny Hill", "Super Junior", "Super Junior-M", "Supercell", "Susan Boyle", "Sweetbox", "Sweety",
			"\u4e0a\u5b98\u6653\u61ff", "\u4e0a\u5b98\u7ea2\u71d5", "\u4f24\u611f", "\u4f24\u611f\u6b4c\u66f2",
			"\u5341\u4e8c\u5927\u7f8e\u5973", "\u53f8\u5f92\u5170\u82b3", "\u53f8\u6587", "\u56db\u4e2a\u5973\u751f",
			"\u5723\u8bde\u6b4c\u66f2", "\u5b59\u4e39\u83f2", "\u5b59\u4fea", "\u5b59\u56fd\u5e86",
			"\u5b59\u5b50\u6db5", "\u5b59\u5c0f\u5b9d", "\u5b59\u60a6", "\u5b59\u6960", "\u5b59\u6d69",
			"\u5b59\u6d69\u96e8", "\u5b59\u71d5\u59ff", "\u5b59\u8000\u5a01", "\u5b59\u8f89", "\u5b59\u9732",
			"\u5b59\u9752", "\u5b88\u62a4\u751c\u5fc3", "\u5b8b\u51ac\u91ce", "\u5b8b\u7956\u82f1", "\u5b8b\u98de",
			"\u5bbf\u96e8\u6db5", "\u5c04\u96d5\u82f1\u96c4\u4f20", "\u5c11\u513f\u6b4c\u66f2", "\u5c11\u53f8\u547d",
			"\u5c11\u5973\u65f6\u4ee3", "\u5c11\u5973\u65f6\u4ee3-\u592a\u8482\u5f90", "\u5c1a\u96ef\u5a55",
			"\u5c71\u53e3\u767e\u60e0", "\u5c71\u5c45\u5c81\u6708", "\u5c71\u91ce", "\u5c71\u9e70\u7ec4\u5408",
			"\u624b\u5d8c\u8475", "\u65af\u7434\u683c\u65e5\u4e50", "\u65af\u7434\u9ad8\u4e3d",
			"\u65f6\u5149\u4e50\u961f", "\u677e\u9686\u5b50", "\u6851\u5409\u5e73\u63aa", "\u6c34\u6728\u5e74\u534e",
			"\u6c34\u6811\u5948\u5948", "\u6c88\u4e16\u7231", "\u6c99\u5b9d\u4eae", "\u6dd1\u7199",
			"\u6df1\u767d\u82722\u4eba\u7ec4", "\u751f\u7269\u80a1\u957f", "\u76db\u4e2d\u56fd", "\u76db\u6653\u73ab",
			"\u77f3\u5360\u660e", "\u77f3\u5934", "\u77f3\u5934 (\u738b\u5353\u5b9e)", "\u77f3\u5c0f\u5029",
			"\u77f3\u6885", "\u77f3\u8fdb", "\u795e\u601d\u8005", "\u795e\u66f2", "\u795e\u6728\u4e0e\u77b3",
			"\u795e\u8bdd", "\u7d22\u5357\u624e\u897f", "\u7d22\u6717\u624e\u897f", "\u7d22\u6717\u65fa\u59c6",
			"\u80dc\u5c7f", "\u8212\u4f2f\u7279", "\u8212\u66fc", "\u8212\u6dc7", "\u82cf\u4e09", "\u82cf\u4ee8",
			"\u82cf\u52d2\u4e9a\u5176\u5176\u683c", "\u82cf\u5999\u73b2", "\u82cf\u5c0f\u660e", "\u82cf\u5c0f\u82b1",
			"\u82cf\u6167\u4f26", "\u82cf\u6253\u7eff", "\u82cf\u6709\u670b", "\u82cf\u6c38\u5eb7", "\u82cf\u82ae",
			"\u82cf\u9192", "\u838e\u62c9.\u5e03\u83b1\u66fc", "\u8428\u514b\u65af", "\u8428\u9876\u9876",
			"\u8a93\u8a00", "\u8bd5\u97f3\u789f", "\u9655\u5317\u6c11\u6b4c", "\u987a\u5b50", "T-ara", "T.R.Y", "TANK",
			"TFBOYS", "TF\u5bb6\u65cf", "TIGER JK", "TK from\u51db\u3068\u3057\u3066\u65f6\u96e8", "Taio Cruz",
			"Take That", "Tamas Wells", "Teddy Thompson", "The Band Perry", "The Beatles", "The Black Eyed Peas",
			"The Cardigans", "The Cranberries", "The Daydream", "The Doors", "The Fray", "The Innocence Mission",
			"The Midway State", "The Piano Guys", "The Police", "The Pussycat Dolls", "The Righteous Brothers",
			"The Rolling Stones", "The Script", "The Ting Tings", "The Wanted", "The Weeknd", "The Weepies",
			"Thomas Newman", "Timbaland", "TimeZ", "TimeZ\u7ec4\u5408", "Tom Morello", "Tom Odell", "Toni Braxton",
			"Tove Lo", "Train", "Travis", "Tristan Prettyman", "Trouble Maker", "Turbo", "Twins", "Two Steps From Hell",
			"t.A.T.u.", "\u5154\u5b50\u821e", "\u540c\u6069", "\u5510\u53e4", "\u5510\u671d\u4e50\u961f",
			"\u5510\u78ca", "\u5510\u79b9\u54f2", "\u5854\u65af\u80af", "\u5929\u5802\u98d8\u96ea",
			"\u5929\u5b6a\u5144\u5f1f", "\u5929\u7a7a\u4e4b\u57ce", "\u5929\u7c41\u56de\u97f3", "\u592a\u6781",
			"\u592a\u9633", "\u5934\u6587\u5b57D", "\u5c60\u6d2a\u521a", "\u5c6f\u95e8\u513f\u7ae5\u5408\u5531\u56e2",
			"\u6c64\u5b9d\u5982", "\u6c64\u65ed", "\u6c64\u6f6e", "\u6c64\u707f", "\u6c64\u739b\u65af \u7ebd\u66fc",
			"\u6c64\u975e", "\u6cf0\u6c11", "\u6d82\u8bae\u5609", "\u7530\u4e00\u9f99", "\u7530\u4e39", "\u7530\u56ed",
			"\u7530\u9707", "\u7530\u99a5\u7504", "\u75db\u4ef0", "\u7ae5\u4e3d", "\u7ae5\u53ef\u53ef", "\u7ae5\u58f0",
			"\u7ae5\u58f0\u5408\u5531", "\u7ae5\u5b89\u683c", "\u7ae5\u5f64", "\u7ae5\u8c23",
			"\u7ae5\u8c23\u7cbe\u9009", "\u7cd6\u7cd6\u4e50\u56e2", "\u80ce\u6559\u97f3\u4e50", "\u817e\u683c\u5c14",
			"\u85e4\u7530\u60e0\u7f8e", "\u8c2d\u548f\u9e9f", "\u8c2d\u6676", "\u8c2d\u708e\u5065", "\u8c2d\u76fe",
			"\u8c2d\u7ef4\u7ef4", "\u8c2d\u8273", "\u9003\u8dd1\u8ba1\u5212\u4e50\u961f", "\u9676\u5586",
			"\u9676\u6676\u83b9", "\u9676\u94b0\u7389", "U2", "UNIQ", "Usher", "V.K\u514b", "VIXX", "VOCALOID",
			"Vangelis", "Various Artists", "Vienna Teng", "Vitas", "Vladimir Ashkenazy", "WINNER", "Westlife",
			"Whitney Houston", "Willie Nelson", "Within Temptation", "Wonder Girls", "wands", "wee sing",
			"\u4e07\u6653\u5229", "\u4e07\u82b3", "\u4e4c\u5170", "\u4e4c\u5170\u56fe\u96c5",
			"\u4e4c\u5170\u6258\u4e9a", "\u4e4c\u5170\u6258\u5a05", "\u4e4c\u5170\u6258\u5a05army",
			"\u4e4c\u5170\u9f50\u9f50\u683c", "\u4e4c\u8fbe\u6728",
			"\u4e94\u5f69\u547c\u4f26\u8d1d\u5c14\u513f\u7ae5\u5408\u5531\u56e2", "\u4e94\u6708", "\u4e94\u6708\u5929",
			"\u4ea1\u7075\u5e8f\u66f2", "\u4f0d\u4f70", "\u4f0d\u4f70&China Blue", "\u4f0d\u56fd\u5fe0",
			"\u4f0d\u601d\u51ef", "\u4f1f\u6069 \u845b\u745e\u5179", "\u536b\u5170", "\u5434\u4ea6\u51e1",
			"\u5434\u514b\u7fa4", "\u5434\u5947\u9686", "\u5434\u5b97\u5baa", "\u5434\u5efa\u8c6a", "\u5434\u5f64",
			"\u5434\u6587\u715c", "\u5434\u6da4\u6e05", "\u5434\u743c", "\u5434\u78a7\u971e", "\u5434\u82e5\u5e0c",
			"\u5434\u83ab\u6101", "\u5434\u91d1\u9edb", "\u5434\u96c1\u6cfd", "\u5434\u96e8\u970f",
			"\u5434\u9752\u5cf0", "\u5434\u9759", "\u5a01\u4ed4", "\u5a03\u5a03", "\u5deb\u542f\u8d24", "\u5deb\u5a1c",
			"\u6211\u7684\u597d\u5144\u5f1f", "\u6211\u7684\u5fc3\u5728\u6cd5\u56fd\u82cf\u6d3b",
			"\u6211\u7684\u91ce\u86ee\u5973\u53cb", "\u6587\u7ae0", "\u65e0\u5370\u826f\u54c1", "\u65fa\u59c6",
			"\u65fa\u798f", "\u6b66\u827a", "\u6c6a\u4e1c\u57ce", "\u6c6a\u5c0f\u654f", "\u6c6a\u5cf0",
			"\u6c6a\u660e\u8343", "\u6c6a\u6b63\u6b63", "\u6c6a\u82cf\u6cf7", "\u6c6a\u82cf\u6cf7&by2",
			"\u6e29\u5146\u4f26", "\u6e29\u5c9a", "\u738b\u4e3d\u8fbe", "\u738b\u4e43\u6069", "\u738b\u4e8c\u59ae",
			"\u738b\u4f20\u541b", "\u738b\u4fca\u51ef", "\u738b\u4fca\u96c4", "\u738b\u51b0\u6d0b",
			"\u738b\u529b\u5b8f", "\u738b\u590f", "\u738b\u5a05", "\u738b\u5a9b\u6e0a", "\u738b\u5b50\u9e23",
			"\u738b\u5b8f\u4f1f", "\u738b\u5efa\u623f", "\u738b\u5f3a", "\u738b\u5fc3\u51cc", "\u738b\u5fd7\u6587",
			"\u738b\u5fd7\u840d", "\u738b\u6606", "\u738b\u6653\u5929", "\u738b\u6770", "\u738b\u6b23\u5a77",
			"\u738b\u6d01\u5b9e", "\u738b\u6d1b\u5bbe", "\u738b\u777f\u5353", "\u738b\u77dc\u9716",
			"\u738b\u7956\u84dd", "\u738b\u7b5d", "\u738b\u7ece\u9f99", "\u738b\u7fbd\u6cfd", "\u738b\u8043\u8473",
			"\u738b\u82e5\u7433", "\u738b\u8389", "\u738b\u83b9", "\u738b\u83c0\u4e4b", "\u738b\u83f2", "\u738b\u84c9",
			"\u738b\u84dd\u8335", "\u738b\u8bd7\u9f84", "\u738b\u94ee\u4eae", "\u738b\u952e", "\u738b\u96c5\u6d01",
			"\u738b\u96ea\u6676", "\u738b\u97f5\u58f9", "\u738b\u99a8", "\u738b\u99a8\u5e73", "\u738b\u99a8\u60a6",
			"\u738b\u9e9f", "\u7ef4\u4e5f\u7eb3\u7231\u4e50\u4e50\u56e2", "\u7f51\u7edc\u6b4c\u624b",
			"\u7f51\u7edc\u6b4c\u66f2", "\u7fc1\u7acb\u53cb", "\u821e\u66f2", "\u97e6\u552f", "\u97e6\u793c\u5b89",
			"\u9b4f\u4f73\u827a", "\u9b4f\u5982\u6600", "\u9b4f\u5982\u8431", "\u9b4f\u65b0\u96e8", "\u9b4f\u6668",
			"\u9b4f\u96ea\u6f2b", "X-ray Dog", "x ray dog", "\u4ed9\u5251\u5947\u4fa0\u4f20", "\u4fe1",
			"\u4fe1\u4e50\u56e2", "\u559c\u591a\u90ce", "\u559c\u5e86\u9523\u9f13", "\u590f\u5929Alex",
			"\u590f\u5947\u62c9", "\u590f\u5ddd\u91cc\u7f8e", "\u5b5d\u7433", "\u5ba3\u7f8e", "\u5c0f5", "\u5c0f\u53f3",
			"\u5c0f\u5a1f &  \u5c71\u8c37\u91cc\u7684\u5c45\u6c11", "\u5c0f\u5c71", "\u5c0f\u63d0\u7434",
			"\u5c0f\u6614\u7c73", "\u5c0f\u66f2\u513f", "\u5c0f\u66fe", "\u5c0f\u67ef", "\u5c0f\u6c88\u9633",
			"\u5c0f\u7530\u548c\u6b63", "\u5c0f\u7d2b\u8346\u513f\u7ae5\u5408\u5531\u56e2", "\u5c0f\u81ed\u81ed",
			"\u5c0f\u8461\u8404", "\u5c0f\u84d3\u857e\u7ec4\u5408", "\u5c0f\u864e\u961f", "\u5c0f\u866b",
			"\u5c0f\u8d31", "\u5c0f\u91ce\u4e3d\u838e", "\u5c0f\u96ea", "\u5f26\u5b50", "\u5f90\u4e00\u9e23",
			"\u5f90\u4f73\u83b9", "\u5f90\u5343\u96c5", "\u5f90\u5b50\u5d34", "\u5f90\u5c0f\u51e4",
			"\u5f90\u5c0f\u660e", "\u5f90\u6000\u94b0", "\u5f90\u667a\u5b89", "\u5f90\u826f", "\u5f90\u82e5\u7444",
			"\u5f90\u8a89\u6ed5", "\u5fc3\u7136", "\u65b0\u767d\u5a18\u5b50\u4f20\u5947",
			"\u65b0\u8857\u53e3\u7ec4\u5408", "\u65ed\u65e5\u9633\u521a", "\u65ed\u65e5\u9633\u521a\u5218\u521a",
			"\u661f\u5f1f", "\u718a\u5929\u5e73", "\u718a\u6728\u674f\u91cc", "\u718a\u6c5d\u9716", "\u79c0\u624d",
			"\u8096\u90a6", "\u8427\u4e9a\u8f69", "\u8427\u4eba\u51e4", "\u8427\u656c\u817e", "\u8427\u714c\u5947",
			"\u8427\u8427", "\u8427\u8d3a\u7855", "\u859b\u4e4b\u8c26", "\u859b\u4f1f", "\u859b\u51ef\u742a",
			"\u859b\u6653\u67ab", "\u897f\u5355\u5973\u5b69", "\u897f\u57ce\u7537\u5b69",
			"\u897f\u6751\u7531\u7eaa\u6c5f", "\u897f\u6e38\u8bb0", "\u897f\u91ce\u52a0\u5948", "\u8bb8\u4f73\u6167",
			"\u8bb8\u51a0\u6770", "\u8bb8\u54f2\u4f69", "\u8bb8\u5d69", "\u8bb8\u5dcd", "\u8bb8\u5ef7\u94ff",
			"\u8bb8\u5f3a", "\u8bb8\u5fd7\u5b89", "\u8bb8\u6167\u6b23", "\u8bb8\u7ecd\u6d0b", "\u8bb8\u7f8e\u9759",
			"\u8bb8\u827a\u5a1c", "\u8bb8\u8339\u82b8", "\u8bb8\u8bfa", "\u8bb8\u9601", "\u8bb8\u98de",
			"\u8bb8\u9e64\u7f24", "\u8c22\u4e16\u8d85", "\u8c22\u4e1c", "\u8c22\u519b", "\u8c22\u5929\u7b11",
			"\u8c22\u5a1c", "\u8c22\u5b89\u742a", "\u8c22\u5bb9\u513f", "\u8c22\u5e1d", "\u8c22\u65e6", "\u8c22\u6d25",
			"\u8c22\u6d5b\u9732", "\u8c22\u91c7\u5998", "\u8c22\u96e8\u6b23", "\u8c22\u9706\u950b",
			"\u8f9b\u6653\u742a", "\u96ea\u5c71\u6717\u739b", "\u96ea\u5c71\u98de\u72d0", "\u96ea\u6751",
			"\u9999\u5948\u513f", "\u9999\u9999", "YOYO", "YUI", "Yann Tiersen", "Yanni", "Yehudi Menuhin", "Ylvis",
			"Younha", "\u4e25\u51e4\u82f1", "\u4e25\u5bbd", "\u4e25\u827a\u4e39", "\u4e8e\u6587\u534e",
			"\u4e8e\u6587\u6587", "\u4e8e\u6dd1\u73cd", "\u4e8e\u6e49", "\u4e8e\u7384\u5b50", "\u4e8e\u79cb\u65cb",
			"\u4e8e\u7ea2\u6885", "\u4e8e\u840d", "\u4e8e\u9b41\u667a", "\u4e91\u5357\u6c11\u6b4c", "\u4e91\u6735",
			"\u4e91\u6c34\u7985\u5fc3", "\u4e91\u6cc9\u6cd5\u5e08", "\u4e91\u83f2\u83f2", "\u4e91\u975e\u975e",
			"\u4e91\u98de", "\u4e9a\u4e1c", "\u4f0a\u80fd\u9759", "\u4f0a\u85e4\u7531\u5948",
			"\u4f18\u5ba2\u674e\u6797", "\u4f59\u6587\u4e50", "\u4f59\u67ab", "\u4f59\u6da6\u6cfd",
			"\u4fde\u4e3d\u62ff", "\u4fde\u704f\u660e", "\u4fde\u900a\u53d1", "\u4fde\u9759",
			"\u5143\u536b\u89c9\u9192", "\u5143\u82e5\u84dd", "\u5370\u5ea6\u6b4c\u66f2", "\u5370\u80fd\u6cd5\u5e08",
			"\u539f\u58f0\u5927\u789f", "\u539f\u58f0\u5e26", "\u53f6\u4e00\u831c", "\u53f6\u4e3d\u4eea",
			"\u53f6\u5029\u6587", "\u53f6\u51e1", "\u53f6\u542f\u7530", "\u53f6\u5b50", "\u53f6\u632f\u68e0",
			"\u53f6\u73ae\u5ead", "\u53f6\u84d3", "\u53f6\u8d1d\u6587", "\u548f\u548f", "\u592e\u91d1",
			"\u592e\u91d1\u5170\u6cfd", "\u592e\u91d1\u62c9\u59c6", "\u5996\u7cbe\u7684\u5c3e\u5df4", "\u59da\u6668",
			"\u59da\u748e\u683c", "\u59da\u8d1d\u5a1c", "\u5b87\u591a\u7530\u5149", "\u5b87\u6850\u975e",
			"\u5b87\u6d77\u6587", "\u5c39\u5149", "\u5c39\u7199\u6c34", "\u5c39\u76f8\u6770", "\u5c39\u7f8e\u83b1",
			"\u5cb3\u4e91\u9e4f", "\u5e7c\u513f\u6b4c\u66f2", "\u5f5d\u4eba\u5236\u9020", "\u5f71\u89c6\u539f\u58f0",
			"\u5f71\u89c6\u539f\u58f0", "\u62bc\u5c3e\u5149\u592a\u90ce", "\u6613\u6b23",
			"\u6708\u4e4b\u95e8\u6e38\u620f\u97f3\u4e50\u5236\u4f5c\u5ba4", "\u6708\u4eae\u59d0\u59d0",
			"\u6709\u58f0\u8bfb\u7269", "\u6768\u4e1e\u7433", "\u6768\u4e43\u6587", "\u6768\u5343\u5b05",
			"\u6768\u5343\u6866", "\u6768\u5764", "\u6768\u57f9\u5b89", "\u6768\u5b50\u59d7", "\u6768\u5b97\u7eac",
			"\u6768\u5c0f\u66fc", "\u6768\u5e42", "\u6768\u6717\u6717", "\u6768\u6893", "\u6768\u6c9b\u5b9c",
			"\u6768\u6d0b", "\u6768\u6d0b", "\u6768\u6d2a\u57fa", "\u6768\u6d69\u9f99", "\u6768\u6d77\u5f6a",
			"\u6768\u70c1", "\u6768\u738f", "\u6768\u81e3\u521a", "\u6768\u8513", "\u6768\u94b0\u83b9", "\u6768\u9752",
			"\u6a31\u5b50", "\u6a31\u9ad8\u8f7b\u97f3\u90e8", "\u6bb7\u79c0\u6885", "\u6bc5\u5149\u5e74",
			"\u6c38\u90a6", "\u6cf3\u513f", "\u6e14\u5708", "\u6e38\u5b66\u5fd7", "\u6e38\u620f\u539f\u58f0",
			"\u6e38\u620f\u97f3\u4e50", "\u6e38\u9e3f\u660e", "\u708e\u4e9a\u7eb6", "\u7259\u7259\u4e50",
			"\u7389\u7f6e\u6d69\u4e8c", "\u7fbd\u6cc9", "\u8000\u4e00\u6cd5\u5e08", "\u8273\u4e50\u961f",
			"\u82f1\u6587\u513f\u6b4c", "\u82f1\u6587\u6b4c", "\u82f1\u6587\u6b4c\u66f2",
			"\u82f1\u6587\u7ecf\u5178\u8001\u6b4c", "\u865e\u59ec", "\u8881\u51e4\u745b", "\u8881\u54f2",
			"\u8881\u59d7\u59d7", "\u8881\u5a05\u7ef4", "\u8881\u60df\u4ec1", "\u8881\u6210\u6770",
			"\u8a00\u627f\u65ed", "\u8d8a\u5267", "\u90c1\u53ef\u552f", "\u90c1\u94a7\u5251", "\u960e\u7ef4\u6587",
			"\u9634\u4e09\u513f", "\u96c5\u5c3c", "\u96e8\u5929", "\u96e8\u5b97\u6797",
			"\u96e8\u79be\u5929\u7c41\u7eaf\u97f3", "\u97f3\u4e50\u4e4b\u58f0", "\u97f3\u4e50\u78c1\u573a",
			"\u97f3\u9891\u602a\u7269", "\u989c\u5c0f\u5065", "ZARD", "Zee Avi", "\u4e2d\u56fd\u4ea4\u54cd\u4e50\u56e2",
			"\u4e2d\u56fd\u4eba\u6c11\u89e3\u653e\u519b\u519b\u4e50\u56e2", "\u4e2d\u56fd\u597d\u58f0\u97f3",
			"\u4e2d\u56fd\u597d\u58f0\u97f3\u5b66\u5458", "\u4e2d\u56fd\u5a03\u5a03",
			"\u4e2d\u592e\u4e50\u56e2\u5408\u5531\u56e2", "\u4e2d\u592e\u6c11\u65cf\u4e50\u56e2", "\u4e2d\u5b5d\u4ecb",
			"\u4e2d\u5c9b\u7f8e\u5609", "\u4e2d\u5c9b\u7f8e\u96ea", "\u4e2d\u6587\u7248", "\u5353\u4f9d\u5a77",
			"\u5353\u6587\u8431", "\u5468\u4e09", "\u5468\u4e91\u84ec", "\u5468\u4eae", "\u5468\u4f20\u96c4",
			"\u5468\u5174\u54f2", "\u5468\u51b0\u5029", "\u5468\u534e\u5065", "\u5468\u5b50\u7430", "\u5468\u5cf0",
			"\u5468\u6167\u654f", "\u5468\u6653\u9e25", "\u5468\u6770\u4f26", "\u5468\u67cf\u8c6a",
			"\u5468\u6c64\u8c6a", "\u5468\u6cbb\u5e73", "\u5468\u6df1", "\u5468\u6e1d\u6c11", "\u5468\u7487",
			"\u5468\u7b14\u7545", "\u5468\u8273\u6cd3", "\u5468\u8559", "\u5468\u8679", "\u5468\u89c5", "\u5468\u8fc5",
			"\u5b50\u96f7", "\u5b97\u6b21\u90ce", "\u5de6\u5b8f\u5143", "\u5de6\u5c0f\u7956\u5492", "\u5de6\u7acb",
			"\u5de6\u9e9f\u53f3\u674e", "\u5e84\u5b66\u5fe0", "\u5e84\u5fc3\u598d", "\u5f20\u4e5f",
			"\u5f20\u4fe1\u54f2", "\u5f20\u514b\u5e06", "\u5f20\u51ac\u73b2", "\u5f20\u529b\u5c39",
			"\u5f20\u536b\u5065", "\u5f20\u53ef\u513f", "\u5f20\u5409", "\u5f20\u542b\u97f5", "\u5f20\u5609\u6d35",
			"\u5f20\u56fd\u8363", "\u5f20\u5a1c\u62c9", "\u5f20\u5a67", "\u5f20\u5b66\u53cb", "\u5f20\u5b87",
			"\u5f20\u5cad", "\u5f20\u5e1d", "\u5f20\u5fb7\u5170", "\u5f20\u6052\u8fdc", "\u5f20\u60ac",
			"\u5f20\u60e0\u59b9", "\u5f20\u632f\u5b87", "\u5f20\u632f\u5bcc", "\u5f20\u653f", "\u5f20\u656c\u8f69",
			"\u5f20\u660e\u654f", "\u5f20\u667a\u6210", "\u5f20\u667a\u9716", "\u5f20\u6770", "\u5f20\u67cf\u829d",
			"\u5f20\u680b\u6881", "\u5f20\u6839\u7855", "\u5f20\u695a", "\u5f20\u6d25\u6da4", "\u5f20\u6d2a\u91cf",
			"\u5f20\u6e05\u82b3", "\u5f20\u706b\u4e01", "\u5f20\u71d5", "\u5f20\u7389\u534e", "\u5f20\u7389\u971e",
			"\u5f20\u73ae", "\u5f20\u73ae\u4f3d", "\u5f20\u7476", "\u5f20\u771f", "\u5f20\u777f", "\u5f20\u78a7\u6668",
			"\u5f20\u7965\u6d2a", "\u5f20\u7eea\u534e", "\u5f20\u7ff0", "\u5f20\u827e\u5609", "\u5f20\u827e\u6587",
			"\u5f20\u82b8\u4eac", "\u5f20\u8537", "\u5f20\u884c", "\u5f20\u8d6b\u5ba3", "\u5f20\u8fdc",
			"\u5f20\u94b0\u742a", "\u5f20\u9550\u54f2", "\u5f20\u9633\u9633", "\u5f20\u96e8\u751f", "\u5f20\u96f7",
			"\u5f20\u9707\u5cb3", "\u5f20\u9753\u9896", "\u5f20\u97f6\u6db5", "\u624e\u897f\u5c3c\u739b",
			"\u624e\u897f\u987f\u73e0", "\u6307\u5357\u9488\u4e50\u961f", "\u6628\u65e5\u91cd\u73b0", "\u662d\u5ba5",
			"\u66fe\u4e00\u9e23", "\u66fe\u5fd7\u8c6a", "\u66fe\u6625\u5e74", "\u66fe\u6c9b\u6148", "\u66fe\u83ba",
			"\u66fe\u8f76\u53ef", "\u6731\u4e4b\u6587", "\u6731\u514b", "\u6731\u54f2\u7434", "\u6731\u660c\u8000",
			"\u6731\u660e", "\u6731\u660e\u745b", "\u6731\u6653\u7433", "\u6731\u6866", "\u6731\u8d1d\u8d1d",
			"\u6731\u9022\u535a", "\u6731\u94ed\u6377", "\u6731\u96c5", "\u690e\u540d\u6797\u6a8e",
			"\u6b63\u6708\u5341\u4e94", "\u6cfd\u5c14\u4e39", "\u6cfd\u65fa\u591a\u5409", "\u6cfd\u91ce\u5f18\u4e4b",
			"\u7504\u59ae", "\u7956\u53e4\u00b7\u767d\u739b\u5965\u8272\u4e0a\u5e08", "\u7956\u6d77",
			"\u7ca5\u7a00\u7a00", "\u7eb5\u8d2f\u7ebf", "\u7ec7\u90e8\u91cc\u6c99",
			"\u81ea\u7136\u4e0e\u795e\u601d\u5408\u594f\u56e2", "\u81ea\u7531\u53d1\u6325", "\u81f3\u4e0a\u52b1\u5408",
			"\u8d5e\u7f8e\u4e4b\u6cc9", "\u8d5e\u7f8e\u4e4b\u6cc9\u97f3\u4e50\u4e8b\u5de5", "\u8d75\u4f20",
			"\u8d75\u548f\u534e", "\u8d75\u5955\u6b22", "\u8d75\u5c0f\u5175", "\u8d75\u6653\u78ca", "\u8d75\u6657",
			"\u8d75\u672c\u5c71", "\u8d75\u7167", "\u8d75\u7267\u9633", "\u8d75\u771f", "\u8d75\u8587", "\u8d75\u946b",
			"\u8d75\u96f7", "\u8d75\u9732", "\u8d75\u9e4f", "\u8db3\u7403\u97f3\u4e50\u5927\u5408\u96c6",
			"\u90d1\u4e1c", "\u90d1\u4e2d\u57fa", "\u90d1\u4f0a\u5065", "\u90d1\u51b0\u51b0", "\u90d1\u5bb9\u548c",
			"\u90d1\u5c11\u79cb", "\u90d1\u6653\u586b", "\u90d1\u667a\u5316", "\u90d1\u6b23\u5b9c", "\u90d1\u6bc5",
			"\u90d1\u6e90", "\u90d1\u79c0\u6587", "\u90d1\u79c0\u6676", "\u90d1\u7eea\u5c9a", "\u90d1\u8679",
			"\u90d1\u94a7", "\u91cd\u4f4e\u97f3", "\u949f\u4e3d\u71d5", "\u949f\u4f1f\u5f3a", "\u949f\u5609\u6b23",
			"\u949f\u660e\u79cb", "\u949f\u6c49\u826f", "\u949f\u6d01", "\u949f\u94c9", "\u949f\u9547\u6d9b", "183club",
			"19", "1983\u7ec4\u5408", "21", "2AM", "2NE1", "2PM", "2Pac", "2raumwohnung", "4 In Love", "4 Minute",
			"5 Seconds Of Summer", "50 Cent", "5566", "\u4f5a\u540d", "\u4f83\u4f83", "\u54cf\u5fb7\u5168",
			"\u5522\u5450", "\u55b5\u55b5", "\u5897\u7530\u4fca\u90ce", "\u595a\u79c0\u5170", "\u599e\u599e",
			"\u5bae\u5d0e\u6b69", "\u5c9a", "\u5ebe\u6f84\u5e86", "\u68b6\u6d66\u7531\u8a18", "\u6ceb\u96c5",
			"\u6fa4\u91ce\u5f18\u4e4b", "\u742a\u742a\u683c", "\u745c\u4f3d\u97f3\u4e50", "\u797a\u4e91\u6cd5\u5e08",
			"\u7aa6\u552f", "\u81e7\u5929\u6714", "\u831c\u62c9", "\u8431\u8431", "\u88d8\u6d77\u6b63",
			"\u8983\u5143\u9686", "\u8983\u6c90\u66e6", "\u8983\u6d77\u6ce2", "\u909d\u7f8e\u4e91",
			"\u90b0\u6b63\u5bb5", "\u95eb\u5b66\u6676", "\u95eb\u65ed", "\u95eb\u946b\u6cf7", "\u95f5\u60e0\u82ac",
			"\u961a\u7acb\u6587"});

	/**
	 * Set by setup and cleared by release2. Every use is null-checked, so after release a loader
	 * still runs but skips the sync-task bookkeeping, the database read of the custom loader and
	 * the queued table write.
	 */
	private DatabaseOperateCenter operateCenter = null;
	/**
	 * Receives onSuccess from initialize and onFailure from notifyDataDone. Each call is made only
	 * while a callback is set.
	 */
	private ActionCallback listener = null;
	/**
	 * Holds the current loader thread. startSync creates a new thread only when this is null or no
	 * longer alive.
	 */
	private Thread syncThread = null;
	/**
	 * Holds the published track list that getMediaStorage and execute read. Every access to its
	 * contents in this class synchronizes on the list itself. The field is never reassigned, so
	 * all of these blocks lock the same object.
	 */
	private ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
	/**
	 * Scratch list that the loader thread fills before copyCache publishes it. clearCache empties
	 * it at the start of each load, so a load never appends to entries left from the previous one.
	 */
	private ArrayList<MediaInfo> cacheList = new ArrayList<MediaInfo>();
	/**
	 * Set by initialize from mediaType and registered for change notices. release2 sets it to
	 * null.
	 */
	private Uri mediaUri;
	/**
	 * Turns a posted search request into a searchMusic call: msg.what selects the search type and
	 * msg.obj carries a SearchParams. The MemoQuery methods below post only 0, 1 or 2. Any other
	 * value leaves type null, and querySongs treats a null type the same as a random search.
	 */
	private Handler handler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String type = null;
			SearchParams params = (SearchParams) msg.obj;

			switch (msg.what) {
			case 0:
				type = "SEARCH_RANDOM";
				break;
			case 1:
				type = "SEARCH_SONG";
				break;
			case 2:
				type = "SEARCH_ARTIST";
				break;
			case 3:
				type = "SEARCH_ALBUM";
				break;
			}

			// searchMusic blocks this handler's thread until the task finishes or
			// PreferenceConfig.timeout elapses. params.album is always null for requests posted by
			// the MemoQuery methods, because none of them sets it.
			searchMusic(type, params.song, params.artist, params.album,
					params.keyword, params.count, params.listener);
		}
	};
	/**
	 * The MemoQuery handed out by getService. Each query method copies its arguments into a
	 * SearchParams and posts it to handler2 instead of searching in place. release2 sets this
	 * field to null, and getService returns null from then on.
	 */
	private MemoQuery searchCallback = new MemoQuery() {

		@Override
		public void refresh() {
			// Cancels the running search through cancelSearch. The task's listener is cleared
			// before the cancel, so the cancelled task delivers nothing to its caller.
			cancelSearch();
		}

		@Override
		public void queryByStatus(int count, ListCallback listener) {
			SearchParams params = new SearchParams();

			// A random search ignores song, artist and keyword, so these are set empty. querySongs
			// then selects every row through " 1=1", and album stays null.
			params.keyword = "";
			params.song = "";
			params.artist = "";
			params.count = count;
			params.listener = listener;

			Message message = new Message();
			message.what = 0;
			message.obj = params;
			if (handler2 != null) {
				handler2.sendMessage(message);
			}
		}

		@Override
		public void searchMemos(String song, String artist, String keyword,
				int count, ListCallback listener) {
			SearchParams params = new SearchParams();

			params.keyword = keyword;
			params.song = song;
			params.artist = artist;
			params.count = count;
			params.listener = listener;

			Message message = new Message();
			// Code 1 maps to SEARCH_SONG. querySongs picks a keyword match, an exact
			// artist-and-title match or a title match, depending on which of song and artist are
			// empty.
			message.what = 1;
			message.obj = params;
			if (handler2 != null) {
				handler2.sendMessage(message);
			}
		}

		@Override
		public void searchMemosByTitle(String artist, int count,
				ListCallback listener) {
			SearchParams params = new SearchParams();

			params.keyword = "";
			params.song = "";
			params.artist = artist;
			params.count = count;
			params.listener = listener;

			Message message = new Message();
			// Code 2 maps to SEARCH_ARTIST, an exact match on media_artist. song and keyword are
			// left empty and are not used by that branch.
			message.what = 2;
			message.obj = params;
			if (handler2 != null) {
				handler2.sendMessage(message);
			}
		}
	};

	/**
	 * 初始化Model所需上下文
	 * 
	 * @param context
	 * @param operateCenter
	 */
	public void setup(Context context, DatabaseOperateCenter operateCenter) {
		// This must run before initialize. loadSystemMedia queries through this context, and
		// searchMusic passes it to each SearchTask, which uses it to open its DatabaseHelper.
		this.context = context;
		this.operateCenter = operateCenter;
	}

	/**
	 * 启动Model初始化数据
	 */
	public void initialize() {
		LogUtil.d(TAG, "media init startTime: " + MathUtil.getNowTime());
		// The mediaType read after init decides the observed URI here. startSync reads the same
		// value again to choose which loader runs.
		MediaPreference.init();
		if ("SYSTEM".equals(MediaPreference.mediaType)) {
			mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else if ("CUSTOM".equals(MediaPreference.mediaType)) {
			mediaUri = MediaProvider.MEDIA_AUDIO_CONTENT_URI;
		} else {
			// Any other mediaType value stops here: no observer is registered, onSuccess is not
			// called and no load starts.
			LogUtil.e(TAG, "Unsupported media type!");
			return;
		}

		// Registers mediaUri through the superclass. onDataChanged below responds to each change
		// by calling refresh.
		registerContentObserver2(mediaUri);

		if (listener != null) {
			// onSuccess fires before the first load has even started, so it does not mean that
			// mediaList holds data. The end of a load is signalled later, through notifyDataDone.
			listener.onSuccess();
		}

		// startSync returns at once, because loading runs on a minimum-priority background thread.
		// The endTime log below therefore measures only setup, not the load.
		startSync();
		LogUtil.d(TAG, "media init endTime: " + MathUtil.getNowTime());
	}

	/**
	 * Restarts loading. startSync does nothing while a loader thread is alive, so a refresh that
	 * arrives during a running load is dropped rather than queued.
	 */
	public void refresh() {
		LogUtil.d(TAG, "update startTime:" + MathUtil.getNowTime());
		startSync();
		LogUtil.d(TAG, "update endTime:" + MathUtil.getNowTime());
	}

	/**
	 * Runs when a load ends. It removes the MEDIA task that the loader registered with
	 * addSyncTask, then calls the action callback's onFailure if one is set. Both loaders reach
	 * it, the system one through saveDatas.
	 */
	private void notifyDataDone() {
		LogUtil.d(TAG, "onDataDone");

		if (operateCenter != null) {
			operateCenter.removeSyncTask("MEDIA");
		}

		if (listener != null) {
			listener.onFailure();
		}
	}

	/**
	 * 设置Model处理动作完成后的回调。
	 * 
	 * @param listener
	 */
	public void setCallback(ActionCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns the MemoQuery that posts searches to handler2. After release2 it returns null.
	 */
	public ServiceBase getService() {
		return searchCallback;
	}

	/**
	 * Runs one search synchronously from the caller's view. When the task succeeds, its list
	 * reaches l through onPostExecute, not through this method. On failure, l receives an error
	 * code from one of the catch blocks below.
	 */
	private void searchMusic(String type, String song, String artist,
			String album, String keyword, int count, ListCallback l) {
		LogUtil.d(TAG, "searchMusic: type " + type + ", song " + song
				+ ", artist " + artist + ", album " + album + ", keyword "
				+ keyword + ", count " + count + ",l " + l);

		// A new task is created for each request, so a task that is still running becomes
		// unreachable to cancelSearch once this field is overwritten.
		searchTask = new SearchTask(context);
		searchTask.setListener(l);
		try {
			// count travels as a string because the task takes a single String vararg type, and
			// runSearch parses it back with Integer.parseInt. get waits at most
			// PreferenceConfig.timeout milliseconds for the background work to finish.
			searchTask.execute(type, song, artist, album, keyword, String
					.valueOf(count))
					.get(PreferenceConfig.timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Cancelling clears the task's listener, so a result that arrives late cannot follow
			// the error sent next.
			cancelSearch();
			if (l != null) {
				l.onResult(null, ErrorResult.fromCode(-102014));
			}
		} catch (ExecutionException e) {
			// Exceptions thrown out of doInBackground, for example from querySongs or from parsing
			// count, arrive here wrapped. l then gets the same code as for an interrupt.
			e.printStackTrace();
			if (l != null) {
				l.onResult(null, ErrorResult.fromCode(-102014));
			}
		} catch (TimeoutException e) {
			e.printStackTrace();
			// On timeout the task is cancelled and its listener cleared, so l sees only -102006,
			// even if the background work later finishes.
			cancelSearch();
			if (l != null) {
				l.onResult(null, ErrorResult.fromCode(-102006));
			}
		} catch (Exception e) {
			// Any other exception reports -102013 without cancelling the task.
			e.printStackTrace();
			if (l != null) {
				l.onResult(null, ErrorResult.fromCode(-102013));
			}
		}
	}

	/**
	 * 释放资源
	 */
	@Override
	public void release2() {
		// Releases the superclass first, then cancels any search, drops the references and empties
		// both lists. mediaList is cleared under its lock, so an execute or getMediaStorage
		// already in progress finishes before the list empties.
		LogUtil.d(TAG, "release");
		super.release2();
		cancelSearch();
		operateCenter = null;
		mediaUri = null;
		listener = null;
		// With searchCallback null, getService returns null. handler2 is kept, so messages that
		// were already posted still reach searchMusic.
		searchCallback = null;

		if (cacheList != null) {
			cacheList.clear();
		}

		synchronized (mediaList) {
			if (mediaList != null) {
				mediaList.clear();
			}
		}
	}

	/**
	 * No-op; teardown for this model happens in release2.
	 */
	@Override
	public void stop() {
	}

	/**
	 * No-op; release2 holds the cleanup.
	 */
	@Override
	public void release() {
	}

	/**
	 * Implements DatabaseOperate; saveDatas passes this object to operateCenter.addOperate. It
	 * replaces the audio table with mediaList: clearAudio runs first, then every insertAudio runs
	 * between beginTransaction2 and endTransaction2. The finally block closes the transaction even
	 * if an insert throws. A null dbhelper makes the whole call do nothing.
	 */
	@Override
	public void execute(DatabaseHelper dbhelper) {
		if (dbhelper != null) {
			dbhelper.clearAudio();
			dbhelper.beginTransaction2();
			try {
				// The mediaList lock is held for the whole insert loop. copyCache cannot swap the
				// list partway through, so the table is written from a single snapshot. In
				// exchange, copyCache and getMediaStorage wait until the write is done.
				synchronized (mediaList) {
					LogUtil.d(TAG, "update audio size:" + mediaList.size());
					if (mediaList != null) {
						for (int i = 0; i < mediaList.size(); i++) {
							MediaInfo info = mediaList.get(i);
							dbhelper.insertAudio(info);
						}
					}
				}
			} finally {
				dbhelper.endTransaction2();
			}
		}
	}

	/**
	 * Starts a loader only when none is alive. mediaType selects the loader: SYSTEM reads the
	 * platform media store and then queues the table rewrite, while CUSTOM reads the app's audio
	 * table and queues nothing.
	 */
	private void startSync() {
		LogUtil.d(TAG, "sycMedias");
		if (syncThread == null || !syncThread.isAlive()) {
			Runnable runnable;
			if ("SYSTEM".equals(MediaPreference.mediaType)) {
				runnable = new SystemMediaLoader();
			} else if ("CUSTOM".equals(MediaPreference.mediaType)) {
				runnable = new CustomMediaLoader();
			} else {
				// An unsupported mediaType logs the problem and returns without starting a thread,
				// so nothing gets loaded.
				LogUtil.e(TAG, "Unsupported contact type!");
				return;
			}
			syncThread = new Thread(runnable);
			// The thread runs at minimum priority and carries the name TAG, which makes it easy to
			// tell apart in thread dumps.
			syncThread.setPriority(Thread.MIN_PRIORITY);
			syncThread.setName(TAG);
			syncThread.start();
		}
	}

	/**
	 * Empties the scratch list at the start of each load, so entries from the last load are not
	 * carried into this one.
	 */
	private void clearCache() {
		LogUtil.d(TAG, "clearCache");
		if (cacheList != null) {
			cacheList.clear();
		}
	}

	/**
	 * Publishes cacheList. The clear and the addAll happen under one lock, so any reader
	 * synchronized on mediaList sees either the previous full list or the new one, never a partial
	 * copy. The elements are shared with cacheList, not cloned.
	 */
	private void copyCache() {
		LogUtil.d(TAG, "copyCache");
		synchronized (mediaList) {
			if (mediaList != null) {
				mediaList.clear();
			}
			mediaList.addAll(cacheList);
			LogUtil.d(TAG, "mMediaInfoList:size="
					+ (mediaList == null ? 0 : mediaList.size()));
		}
	}

	/**
	 * Called by the system loader after copyCache. It first reports the end of the load through
	 * notifyDataDone, then hands this object to operateCenter so that execute rewrites the table
	 * from the freshly published mediaList.
	 */
	private void saveDatas() {
		LogUtil.d(TAG, "saveDatas");
		notifyDataDone();

		if (operateCenter != null) {
			operateCenter.addOperate(this);
		}
	}

	/**
	 * Reads every row of the external audio media store into cacheList, then publishes it.
	 * copyCache runs even when the cursor is null or empty, so a store that holds no audio leaves
	 * mediaList empty.
	 */
	private void loadSystemMedia() {
		clearCache();
		Cursor cursor = null;

		cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);
		if (cursor != null && cursor.getCount() > 0) {

			// Path of the app's recording folder. A row whose path contains it is skipped, so
			// recordings stay out of the track list. An empty value turns this filter off.
			String vuipath = PrivatePreference.getValue(
					"recording_folder", "");
			LogUtil.d(TAG, "sysMedia:audio cursor count " + cursor.getCount());

			// Column positions are looked up once from the cursor and then reused for every row.
			int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int urlColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
			while (cursor.moveToNext()) {
				String title = cursor.getString(titleColumn);
				String artist = cursor.getString(artistColumn);
				String album = cursor.getString(albumColumn);
				String duration = cursor.getString(durationColumn);
				String url = cursor.getString(urlColumn);
				String isMusic = cursor.getString(isMusicColumn);
				LogUtil.d(TAG, "vuiRecordPath : " + vuipath + ";path : " + url);
				// A row without a DATA path is skipped, because it gives nothing to play or store.
				if (url == null || url.length() <= 0) {
					continue;
				}

				if (vuipath != null && vuipath.length() > 0
						&& url.contains(vuipath)) {
					continue;
				}

				MediaInfo info = new MediaInfo(title, artist, album, duration,
						url);
				// Only rows whose IS_MUSIC value is a non-empty, non-zero integer are kept. For
				// example, "1" is added, while "0" or null is dropped.
				if (isMusic != null && !TextUtils.isEmpty(isMusic)) {
					if (Integer.parseInt(isMusic) != 0) {
						LogUtil.d(TAG, "isMusic : " + isMusic);
						cacheList.add(info);
					}
				}
			}

			cursor.close();
			cursor = null;
		}
		copyCache();
	}

	/**
	 * Reads the app's own audio table through operateCenter's DatabaseHelper into cacheList and
	 * publishes it. If operateCenter or its database is missing, or the table is empty, copyCache
	 * still runs and mediaList becomes empty.
	 */
	private void loadCustomMedia() {
		clearCache();
		MediaInfo info;
		DatabaseHelper dbhelper = null;

		if (operateCenter != null) {
			dbhelper = operateCenter.getDatabase();
			if (dbhelper != null) {
				Cursor cursor = dbhelper.queryAudio((String[]) null,
						(String) null, (String[]) null, (String) null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// Columns 2 to 6 are read by position as title, artist, album, duration
						// and path. querySongs reads positions 2, 3, 4 and 6 the same way, so both
						// depend on the column order that queryAudio returns.
						String title = cursor.getString(2);
						String artist = cursor.getString(3);
						String album = cursor.getString(4);
						String duration = cursor.getString(5);
						String url = cursor.getString(6);
						info = new MediaInfo(title, artist, album, duration, url);
						cacheList.add(info);

						info = null;
					}
					cursor.close();
					cursor = null;
				}
			}
		}
		copyCache();
	}

	/**
	 * 获取媒体信息集。
	 * 
	 * @return
	 */
	public MediaStorage getMediaStorage() {
		// Builds a new MediaStorage from mediaList. For each track it adds the variants from
		// splitMediaInfo, followed by the track itself. The whole pass holds the mediaList lock,
		// so it reads one published list and holds off copyCache and execute meanwhile. An empty
		// mediaList yields an empty storage.
		MediaStorage mediaStorage = new MediaStorage();
		synchronized (mediaList) {
			if (mediaList != null && mediaList.size() > 0) {
				List<MediaInfo> list;
				MediaInfo info;
				for (int i = 0; i < mediaList.size(); i++) {
					info = mediaList.get(i);
					list = splitMediaInfo(info);
					if (list != null) {
						mediaStorage.addAllAudioInfo(list);
					}
				}
			}
		}
		return mediaStorage;
	}

	/**
	 * Overrides the observer base. onChangeCount is only logged, and each notice resyncs through
	 * refresh, which startSync ignores while a loader is still running.
	 */
	@Override
	protected void onDataChanged(int onChangeCount) {
		LogUtil.d(TAG, "MediaDataModel onChange onChangeCount : "
				+ onChangeCount);
		refresh();
	}

	/**
	 * Expands one track into search variants: a title with its bracketed suffix removed, an
	 * artist/title pair parsed from a hyphenated title, and one entry for each recognised name in
	 * a multi-artist string. Each variant keeps the album, duration and path of the original. A
	 * null track returns null, which getMediaStorage skips.
	 */
	private List<MediaInfo> splitMediaInfo(MediaInfo rawMediaInfo) {
		if (rawMediaInfo == null) {
			return null;
		}

		List<MediaInfo> result = new ArrayList<MediaInfo>();
		String title = rawMediaInfo.getTitle();
		String artist = rawMediaInfo.getArtist();

		// 分析title
		if (!TextUtils.isEmpty(title)) {
			Matcher matcher;

			// For "Song (Live)" group 1 is "Song " with the space kept, because the greedy first
			// group gives back characters only as far as the opening bracket. For "A(b)(c)" it is
			// "A(b)". A title with no ASCII or full-width opening bracket does not match and adds
			// nothing. This variant keeps the original artist.
			matcher = titleSuffixPattern.matcher(title);
			if (matcher.find()) {
				title = matcher.group(1);
				result.add(new MediaInfo(title, rawMediaInfo.getArtist(),
						rawMediaInfo.getAlbum(), rawMediaInfo.getDuration(),
						rawMediaInfo.getPath()));
			}

			// Runs on the original title, not the stripped one, so "A - B(Live)" yields part2
			// "B(Live)". part1 is tested first: if both sides are known names, part1 becomes the
			// artist and part2 the title. If neither side is known, no variant is added.
			matcher = artistSeparatorPattern.matcher(rawMediaInfo.getTitle());
			if (matcher.find()) {
				String part1 = matcher.group(1);
				String part2 = matcher.group(2);
				if (knownArtists.contains(part1)) {
					result.add(new MediaInfo(part2, part1, rawMediaInfo
							.getAlbum(), rawMediaInfo.getDuration(),
							rawMediaInfo.getPath()));
				} else if (knownArtists.contains(part2)) {
					result.add(new MediaInfo(part1, part2, rawMediaInfo
							.getAlbum(), rawMediaInfo.getDuration(),
							rawMediaInfo.getPath()));
				} else {
					LogUtil.w(TAG, "'" + part1 + "'&'" + part2
							+ " not in ARTIST!");
				}
			}
		}

		// 分析artist
		if (!TextUtils.isEmpty(artist)) {
			// The first separator found wins: ";" before "&", and "&" before a space. So "X;Y Z"
			// splits only on ";" into "X" and "Y Z". A single-word artist gets no splitter and
			// adds nothing here.
			String spliter = null;
			if (artist.contains(";")) {
				spliter = "\\s*;\\s*";
			} else if (artist.contains("&")) {
				spliter = "\\s*&\\s*";
			} else if (artist.contains(" ")) {
				spliter = "\\s+";
			}

			if (!TextUtils.isEmpty(spliter)) {
				// Empty pieces, such as the leading one from "; X", are skipped. Each remaining
				// piece must equal a knownArtists entry exactly to add a variant, and that variant
				// uses the original title with the single name as its artist.
				String[] artists = artist.split(spliter);
				LogUtil.d(TAG, artist + " split:" + joinArray(artists));
				for (String name : artists) {
					if (name != null && !name.equals("")) {
						if (knownArtists.contains(name)) {
							result.add(new MediaInfo(rawMediaInfo.getTitle(), name,
									rawMediaInfo.getAlbum(), rawMediaInfo.getDuration(),
									rawMediaInfo.getPath()));
						} else {
							LogUtil.w(TAG, "    '" + name + "' not in ARTIST!");
						}
					}
				}
			}
		}

		// The log runs before the original is appended, so the size it prints counts only the
		// variants.
		if (result != null && result.size() > 0) {
			LogUtil.d(TAG, "split result:size=" + result.size() + "," + result);
		}
		// The original goes last, so every track appears at least once even when nothing matches.
		// For example, a raw entry plus a stripped title plus two recognised split artists gives
		// four entries.
		result.add(rawMediaInfo);

		return result;
	}

	/**
	 * Log helper: {"a","b"} becomes "[a,b]", an empty array becomes "[]", and a null array returns
	 * null. A null element is printed as "null".
	 */
	private static String joinArray(String[] array) {
		if (array == null) {
			return null;
		}
		StringBuilder buff = new StringBuilder();
		buff.append("[");
		String sep = "";
		for (String s : array) {
			buff.append(sep);
			buff.append(s);
			sep = ",";
		}
		buff.append("]");
		return buff.toString();
	}

	/**
	 * Loader for CUSTOM. It registers the MEDIA sync task, loads from the database and reports the
	 * end of the load. It does not call saveDatas, so execute is not queued and the table stays as
	 * it was read.
	 */
	private class CustomMediaLoader implements Runnable {
		@Override
		public void run() {
			if (operateCenter != null) {
				operateCenter.addSyncTask("MEDIA");
			}
			loadCustomMedia();
			notifyDataDone();
		}
	}

	/**
	 * Loader for SYSTEM. It registers the MEDIA sync task and loads the media store, then
	 * saveDatas reports the end of the load and queues the database rewrite.
	 */
	private class SystemMediaLoader implements Runnable {
		/**
		 * Nothing in this class changes the flag after construction, so saveDatas always runs.
		 */
		private boolean shouldSave = true;

		@Override
		public void run() {
			if (operateCenter != null) {
				operateCenter.addSyncTask("MEDIA");
			}
			loadSystemMedia();
			if (shouldSave) {
				saveDatas();
			}
		}
	}

	/**
	 * Carries one search request from the MemoQuery methods to handler2. Those methods never set
	 * album, so it stays null.
	 */
	private class SearchParams {
		String song, artist, album, keyword;
		int count;
		ListCallback listener;
	}

	/**
	 * Clears the listener before cancel(true), so a task that completes anyway finds no listener
	 * in postResult. cancel(true) may also interrupt the background thread. When searchTask is
	 * null this does nothing.
	 */
	private void cancelSearch() {
		if (searchTask != null) {
			searchTask.setListener(null);
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	/**
	 * AsyncTask that searches the local audio table first and falls back to an online music search
	 * when nothing is found. The resulting list reaches listener on the main thread through
	 * onPostExecute.
	 */
	public class SearchTask extends AsyncTask<String, Void, List<TrackInfo>> {
		private ListCallback listener;
		/**
		 * Used only to open a DatabaseHelper in querySongs.
		 */
		private Context context = null;

		public SearchTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<TrackInfo> doInBackground(String... params) {
			return runSearch(params);
		}

		/**
		 * Expects six strings in the order searchMusic passes them: type, song, artist, album,
		 * keyword and count. Cancellation is checked before the local query, after it and after
		 * the online parse, and returns null each time. A non-empty local result is returned
		 * without any network call.
		 */
		protected List<TrackInfo> runSearch(String... params) {
			if (params != null && params.length > 0) {
				String type = params[0];
				String song = params[1];
				String artist = params[2];
				String album = params[3];
				String keyword = params[4];
				int count = Integer.parseInt(params[5]);

				if (isCancelled()) {
					return null;
				}

				// 查询本地音乐库
				List<TrackInfo> localTrackList = querySongs(type, song, artist,
						album, keyword, count);
				if (isCancelled()) {
					return null;
				}
				// An empty local list counts as no result, and the search goes online.
				if (localTrackList != null && localTrackList.size() != 0) {
					return localTrackList;
				}

				// 请求互联网音乐库
				String searUrl = MusicSearch.buildSearchUrl(
						"MUSIC_VENDOR_VOICEDRAGON", type,
						keyword, song, artist, count);
				try {
					String searchSource = DefaultHttpRequest.getHttpResponse(
							searUrl, "GET", PreferenceConfig.timeout);

					List<TrackInfo> result = MusicSearch.searchMusic(
							"MUSIC_VENDOR_VOICEDRAGON", searchSource);

					if (isCancelled()) {
						return null;
					}

					return result;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * Builds a selection from the search type and reads matching rows from a new
		 * DatabaseHelper into TrackInfo objects. A song search with an empty song uses keyword as
		 * a LIKE pattern, so keyword "rain" gives "%rain%". With both song and artist set it needs
		 * an exact match on both, and with only song set it uses song as a LIKE pattern. Artist
		 * and album searches are exact matches.
		 */
		private ArrayList<TrackInfo> querySongs(String type, String song,
				String artist, String album, String keyword, int count) {
			ArrayList<TrackInfo> trackArray = new ArrayList<TrackInfo>();

			String selection = "";
			String[] selectionArgs = null;
			if (type == null || type.equals("SEARCH_RANDOM")) {
				// " 1=1" selects every row. This branch covers both a null type and SEARCH_RANDOM.
				selection = " 1=1";
			} else if (type.equals("SEARCH_SONG")) {
				if (song == null || song.equals("")) {
					selection = "media_title LIKE ? ";
					selectionArgs = new String[] { "%" + keyword + "%" };
				} else {
					if (artist != null && !artist.equals("")) {
						selection = "media_artist=? AND media_title=?";
						selectionArgs = new String[] { artist, song };
					} else {
						selection = "media_title LIKE ? ";
						selectionArgs = new String[] { "%" + song + "%" };
					}
				}
			} else if (type.equals("SEARCH_ARTIST")) {
				selection = "media_artist=?";
				selectionArgs = new String[] { String.valueOf(artist) };
			} else if ("SEARCH_ALBUM".equals(type)) {
				// A type that matches none of these branches leaves an empty selection with no
				// arguments.
				selection += "media_album=?";
				selectionArgs = new String[] { String.valueOf(album) };
			}

			Cursor cursor = null;

			DatabaseHelper dbHelper = new DatabaseHelper(context);
			cursor = dbHelper.queryAudio(null, selection, selectionArgs, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					TrackInfo track = new TrackInfo();
					// Positions 2, 3, 4 and 6 follow the column order of queryAudio, the same
					// positions that loadCustomMedia reads.
					track.setTitle(cursor.getString(2));

					String artistName = cursor.getString(3);
					// "<unknown>" in the artist or album column is replaced with a display
					// placeholder. Duration is always set to 0 rather than read from the row.
					if ("<unknown>".equals(artistName)) {
						artistName = "未知艺术家";
					}
					track.setArtist(artistName);

					String albumName = cursor.getString(4);
					if ("<unknown>".equals(albumName)) {
						albumName = "未知专辑";
					}
					track.setAlbum(albumName);
					track.setDuration(0);
					track.setUrl(cursor.getString(6));

					trackArray.add(track);

				}
				cursor.close();
				cursor = null;
			}

			return trackArray;
		}

		/**
		 * Runs on the main thread after doInBackground returns, and only for a task that was not
		 * cancelled. It delegates to postResult.
		 */
		@Override
		protected void onPostExecute(List<TrackInfo> result) {
			postResult(result);
		}

		/**
		 * Drops the result when the listener was cleared or the task was cancelled, which
		 * cancelSearch does in that order. Otherwise a non-empty list is sent with code 0, and a
		 * null or empty list is passed on unchanged with code -102000.
		 */
		protected void postResult(List<TrackInfo> result) {
			super.onPostExecute(result);

			if (listener == null || isCancelled()) {
				return;
			}

			if (result != null && result.size() > 0) {
				listener.onResult(result, ErrorResult.fromCode(0));
			} else {
				listener.onResult(result, ErrorResult.fromCode(-102000));
			}
		}

		/**
		 * Set right after construction by searchMusic and cleared by cancelSearch. A null listener
		 * makes postResult deliver nothing.
		 */
		public void setListener(ListCallback listener) {
			this.listener = listener;
		}
	}
}
