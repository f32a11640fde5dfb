/*
 * Deprecated wrapper around a list of AdCrossAd that travels through a Parcel as one typed list,
 * with each ad rebuilt by AdCrossAd.CREATOR.
 */
package jp.co.cyberagent.base.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 複数広告のデータクラス
 * @deprecated 非推奨のクラスです。
 */
@Deprecated
public class AdCrossAdBulk extends Loggable implements Parcelable {
    /**
     * 広告情報
     */
    public List<AdCrossAd> results;

    public AdCrossAdBulk() {
    }

    /**
     * Always starts from a new ArrayList, so results is non-null after unparcelling even when the
     * list read back is empty.
     */
    public AdCrossAdBulk(Parcel in) {
        results = new ArrayList<>();
        in.readTypedList(results, AdCrossAd.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each ad is written by AdCrossAd.writeToParcel, so its field order must match AdCrossAd's
        // Parcel constructor.
        dest.writeTypedList(results);
    }

    public static Creator<AdCrossAdBulk> CREATOR = new Creator<AdCrossAdBulk>() {
        @Override
        public AdCrossAdBulk createFromParcel(Parcel source) {
            return new AdCrossAdBulk(source);
        }

        @Override
        public AdCrossAdBulk[] newArray(int size) {
            return new AdCrossAdBulk[size];
        }
    };
}
