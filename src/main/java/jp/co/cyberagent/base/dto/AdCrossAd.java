/*
 * Deprecated ad record that can travel through an Android Parcel. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them (status, type, creatives, pid, width,
 * height, target, overlay, interval), so the two must change together. Creatives are nested
 * AdCrossCreative objects written as a typed list and rebuilt through AdCrossCreative.CREATOR. The
 * CREATOR here lets AdCrossAdBulk rebuild lists of ads the same way.
 */
package jp.co.cyberagent.base.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 広告のデータクラス
 * @deprecated 非推奨のクラスです。
 */
@Deprecated
public class AdCrossAd extends Loggable implements Parcelable {

    /**
     * inflate対象ID。指定広告ID
     */
    public int pid;

    /**
     * inflateのステータス。0で広告取得成功
     */
    public int status;

    /**
     * 広告表示可能な幅が返ってきます。
     */
    public int width;

    /**
     * 広告表示可能な高さが返ってきます。
     */
    public int height;

    /**
     * 広告内にあるリンク先のiOS/Androidのbundle_id
     */
    public String target;

    /**
     * 広告の種類を示す文字列．配信されるクリエイティブタイプが増える際に変更となる
     */
    public String type;

    /**
     * 広告の種類ごとにパースされたbody情報．広告の種類ごとに配信仕様が異なる
     */
    public List<AdCrossCreative> creatives;

    /**
     * ネイティブアドで、広告が複数貰ったときリロードのインターバル。Time Interval(seconds)
     */
    public int interval;

    /**
     * Stored in the parcel as an int, 1 for true and 0 for false.
     */
    public boolean overlay;

    public AdCrossAd() {
    }

    public AdCrossAd(Parcel in) {
        status = in.readInt();
        type = in.readString();
        creatives = new ArrayList<>();
        // Fills the list created just above, one AdCrossCreative per entry, in written order.
        in.readTypedList(creatives, AdCrossCreative.CREATOR);
        pid = in.readInt();
        width = in.readInt();
        height = in.readInt();
        target = in.readString();
        // Any nonzero int reads back as true.
        overlay = in.readInt() != 0;
        interval = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(type);
        // Each creative writes itself through AdCrossCreative.writeToParcel.
        dest.writeTypedList(creatives);
        dest.writeInt(pid);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(target);
        dest.writeInt(overlay ? 1 : 0);
        dest.writeInt(interval);
    }

    /**
     * Used by Parcel and by AdCrossAdBulk's readTypedList to rebuild instances.
     */
    public static Creator<AdCrossAd> CREATOR = new Creator<AdCrossAd>() {
        @Override
        public AdCrossAd createFromParcel(Parcel source) {
            return new AdCrossAd(source);
        }

        @Override
        public AdCrossAd[] newArray(int size) {
            return new AdCrossAd[size];
        }
    };
}
