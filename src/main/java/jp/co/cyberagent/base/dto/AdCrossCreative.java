/*
 * Deprecated creative record for an ad, parcelled in the order cid, text, title, description,
 * html, click_url, img_url, then the option map. The option map is flattened into a Bundle holding
 * a size entry plus indexed key and value entries, and the Parcel constructor rebuilds it by
 * reading indexes 0 to size minus 1. getTargetViewOption reads the "target_view" option and maps
 * it through AdCrossOptionTargetView.of.
 */
package jp.co.cyberagent.base.dto;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 広告の詳細データクラス
 * @deprecated 非推奨のクラスです。
 */
@Deprecated
public class AdCrossCreative extends Loggable implements Parcelable {
    /**
     * Bundle keys: MAP_SIZE holds the entry count, while MAP_KEY and MAP_VALUE get the entry index
     * appended, e.g. map_key0 and map_value0.
     */
    private static final String MAP_SIZE = "map_size";
    private static final String MAP_KEY = "map_key";
    private static final String MAP_VALUE = "map_value";

    /**
     * 広告ID
     */
    public int cid;

    /**
     * 広告タイトル(常にnullです。)
     */
    public String text;

    /**
     * 広告タイトル(常にnullです。)
     */
    public String title;

    /**
     * 広告テキストの説明(常にnullです。)
     */
    public String description;

    /**
     * クロスメディア広告でも利用しているタグ(言語やテーマによりあるかないかが決まる)
     */
    public String html;

    /**
     * インビューのURL
     */
    public String img_url;

    /**
     *クリック時に飛ばすURL
     */
    public String click_url;

    /**
     * 配信オプション系(不要なパラメータを含むのでパースしてproperty化する)
     */
    public Map<String, String> option;

    public AdCrossCreative() {
    }

    public AdCrossCreative(Parcel in) {
        cid = in.readInt();
        text = in.readString();
        title = in.readString();
        description = in.readString();
        html = in.readString();
        // click_url is read before img_url to match the write order, not the field declaration
        // order.
        click_url = in.readString();
        img_url = in.readString();
        Bundle bundle = in.readBundle();
        // writeToParcel always writes a Bundle, so a null or empty option map comes back as an
        // empty HashMap rather than null.
        if (bundle != null) {
            option = new HashMap<>();
            // A missing size key gives 0, so the loop below runs zero times.
            int size = bundle.getInt(MAP_SIZE);
            for (int i = 0; i < size; i++) {
                // Example: with size 2 this reads map_key0/map_value0, then map_key1/map_value1.
                option.put(bundle.getString(MAP_KEY + i), bundle.getString(MAP_VALUE + i));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cid);
        dest.writeString(text);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(html);
        dest.writeString(click_url);
        dest.writeString(img_url);
        // The Bundle is written even when option is null or empty, which keeps the parcel layout
        // the same in every case.
        Bundle bundle = new Bundle();
        if (option != null && !option.isEmpty()) {
            bundle.putInt(MAP_SIZE, option.size());
            Set<Map.Entry<String, String>> set = option.entrySet();
            // 各エントリは添字付きのキーで格納する
            int index = 0;
            // Indexes follow the map's iteration order; the reader relies only on the indexes, not
            // on any particular order.
            for (Map.Entry<String, String> entry : set) {
                bundle.putString(MAP_KEY + index, entry.getKey());
                bundle.putString(MAP_VALUE + index, entry.getValue());
                index++;
            }
        }
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<AdCrossCreative> CREATOR = new Parcelable.Creator<AdCrossCreative>() {
        @Override
        public AdCrossCreative createFromParcel(Parcel in) {
            return new AdCrossCreative(in);
        }

        @Override
        public AdCrossCreative[] newArray(int size) {
            return new AdCrossCreative[size];
        }
    };

    /**
     * 遷移先指定があれば、指定内容を返す。
     * @return 指定の値。なければnull。
     */
    public AdCrossOptionTargetView getTargetViewOption() {
        // Returns null when option is null, or when target_view is absent or matches no known
        // value, because of returns null for those.
        return option == null ? null : AdCrossOptionTargetView.of(option.get("target_view"));
    }
}
