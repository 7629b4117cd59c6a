package ru.pelvaFen.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.net.entities.User;

/**
 * One wallpaper. Gson fills it from the server (sid under "id", rating, counters, crop); the same
 * class is the database row that records whether the image is liked and/or downloaded, by whom,
 * and whether that state still has to be synced (status 2 = pending, 1 = synced).
 * Rows are found by sid: objects that come from the server or a Parcel have no row id.
 */
@Table(name = "ImgObj")
public class ImgObj extends com.activeandroid.Model implements Parcelable {

    /**
     * Lookups, updates and deletes all match on this column, so objects with the same sid address
     * the same row.
     */
    @SerializedName("id")
    @Column(name = "sid")
    private String sid;

    /** Average rating from the server. */
    @SerializedName("top")
    private double top;

    /** This user's own vote (stars), 0 when not rated. */
    @SerializedName("vote")
    private int vote;

    /** Number of likes on the server. */
    @SerializedName("like")
    private int like;

    /** Number of downloads on the server. */
    @SerializedName("down")
    private int down;

    /** Horizontal crop position in percent used when setting the wallpaper; 0 = unknown. */
    @SerializedName("crop")
    @Column(name = "crop")
    public int crop;

    @Column(name = "is_liked")
    private boolean is_liked;

    @Column(name = "is_downloaded")
    private boolean is_downloaded;

    /** The file was downloaded in the original (maximum) resolution. */
    @Column(name = "full_size")
    private boolean full_size;

    @Column(name = "like_sync_status")
    public int like_sync_status;

    @Column(name = "down_sync_status")
    public int down_sync_status;

    /** Owner: the signed-in email, or the install id when nobody is signed in. */
    @Column(name = "user")
    private String user;

    /** Time of the last local change, in ms. */
    @Column(name = "updated_date")
    private long updated_date;

    public ImgObj() {
        // New rows belong to whoever uses the app now; rows read from the database overwrite it.
        user = currentUser();
    }

    /** Email of the signed-in user, otherwise the install id (null before the app has started). */
    private static String currentUser() {
        // Before the application object exists there is no owner to name, so the result is null.
        FonApplication app = FonApplication.getInstance();
        if (app == null) return null;
        User u = app.getCurrentUser();
        // Signed-in users own rows by email; otherwise the install id is the owner.
        return u != null ? u.getEmail() : app.getIdentificator();
    }

    // ---- database helpers ----

    /** Every row marked downloaded, whoever owns it. */
    public static List<ImgObj> getDownloadImages() {
        // SQLite keeps booleans as integers, so the flag is matched against 1.
        return new Select().from(ImgObj.class).where("is_downloaded = ?", 1).execute();
    }

    /** The current user's liked rows. */
    public static List<ImgObj> getFavoritesImages() {
        return LikeHelper.getFavoriteImages();
    }

    @Override
    public Long save() {
        // Set before super.save() so the stored row carries the time of this save.
        updated_date = System.currentTimeMillis();
        return super.save();
    }

    /**
     * Runs "UPDATE ImgObj SET &lt;setClause&gt; WHERE sid = this sid" with the given arguments for
     * the ? of the clause; the change time is updated as well. Only the row changes, not this
     * object.
     */
    public void updateDb(String setClause, Object... args) {
        // The change time is appended last because it binds to the "updated_date = ?" that follows
        // the clause. For example, ("is_liked = ?, like_sync_status = ?", true, 2) binds [true, 2,
        // now]. The clause must hold exactly args.length placeholders.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = System.currentTimeMillis();
        // The updated_date field of this object is left as it was; only the row gets the new time.
        new Update(ImgObj.class).set(setClause + ", updated_date = ?", all)
                .where("sid = ?", sid)
                .execute();
    }

    public void deleteFromDb() {
        new Delete().from(ImgObj.class).where("sid = ?", sid).execute();
    }

    /**
     * True when the row is no longer needed: neither this object nor the stored row is liked or
     * downloaded. Queries the database.
     */
    public boolean canDelete() {
        // This object's own flags are checked first, which saves a query when it still needs the
        // row.
        if (is_liked || is_downloaded) return false;
        // The stored row can differ from this object, for example one built from the server or a
        // Parcel, so both must be free.
        ImgObj stored = new Select().from(ImgObj.class).where("sid = ?", sid).executeSingle();
        // With no row there is nothing left to keep.
        return stored == null || (!stored.is_liked && !stored.is_downloaded);
    }

    /**
     * True when the full-size file may be removed on unlike. Favourites share the download folder,
     * so the file stays while the image is downloaded.
     */
    public boolean canDeleteFromFav() {
        if (is_downloaded) return false;
        // A sid still present as a key in LoadedImgHelper.mItems keeps the file. With no sid there
        // is nothing to look up, so removal is allowed.
        return sid == null || !LoadedImgHelper.mItems.containsKey(sid);
    }

    // ---- getters and setters ----

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /** Sets the sid (the server calls it "id"). */
    public void setId(String sid) {
        // Only sid changes; the Model's database row id is not touched.
        this.sid = sid;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getLike() {
        return like;
    }

    public void setCountLikes(int like) {
        this.like = like;
    }

    public int getDown() {
        return down;
    }

    public int getCrop() {
        return crop;
    }

    public void setCrop(int crop) {
        this.crop = crop;
    }

    public boolean is_liked() {
        return is_liked;
    }

    public boolean isLiked() {
        return is_liked;
    }

    public void setIs_liked(boolean is_liked) {
        this.is_liked = is_liked;
    }

    public void liked(boolean liked) {
        this.is_liked = liked;
    }

    public boolean is_downloaded() {
        return is_downloaded;
    }

    public void setIs_downloaded(boolean is_downloaded) {
        this.is_downloaded = is_downloaded;
    }

    public boolean isFullSize() {
        return full_size;
    }

    public void setFullSize(boolean fullSize) {
        this.full_size = fullSize;
    }

    public int getLike_sync_status() {
        return like_sync_status;
    }

    public void setLike_sync_status(int like_sync_status) {
        this.like_sync_status = like_sync_status;
    }

    public int getDown_sync_status() {
        return down_sync_status;
    }

    public void setDown_sync_status(int down_sync_status) {
        this.down_sync_status = down_sync_status;
    }

    public String getUser() {
        return user;
    }

    /** Gives the row to the current user (signed-in email or install id). */
    public void setUser() {
        // Takes the owner as it is at call time; null when called before the application object
        // exists.
        this.user = currentUser();
    }

    // ---- Parcelable (the row id is not carried) ----

    protected ImgObj(Parcel in) {
        // Reads must follow writeToParcel field for field and in the same order. A field added in
        // one place must be added at the same position in the other.
        sid = in.readString();
        top = in.readDouble();
        vote = in.readInt();
        like = in.readInt();
        down = in.readInt();
        crop = in.readInt();
        is_liked = in.readByte() != 0;
        is_downloaded = in.readByte() != 0;
        full_size = in.readByte() != 0;
        like_sync_status = in.readInt();
        down_sync_status = in.readInt();
        user = in.readString();
        updated_date = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sid);
        dest.writeDouble(top);
        dest.writeInt(vote);
        dest.writeInt(like);
        dest.writeInt(down);
        dest.writeInt(crop);
        // Booleans travel as one byte, 1 or 0, and are read back as "!= 0".
        dest.writeByte((byte) (is_liked ? 1 : 0));
        dest.writeByte((byte) (is_downloaded ? 1 : 0));
        dest.writeByte((byte) (full_size ? 1 : 0));
        dest.writeInt(like_sync_status);
        dest.writeInt(down_sync_status);
        dest.writeString(user);
        dest.writeLong(updated_date);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    public static final Creator<ImgObj> CREATOR = new Creator<ImgObj>() {
        @Override
        public ImgObj createFromParcel(Parcel in) {
            return new ImgObj(in);
        }

        @Override
        public ImgObj[] newArray(int size) {
            return new ImgObj[size];
        }
    };
}
