package ru.evlarix.evlarix.data;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.evlarix.evlarix.RadioApp;

/**
 * Class for all information about radio station
 */


@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RadioStation implements Parcelable {

    /**
     * Every constructor except the copy and Parcel constructors appends to this list, and nothing
     * shown removes entries, so it holds each instance ever built, duplicates by id included.
     */
    private static final CopyOnWriteArrayList<RadioStation> stations = new CopyOnWriteArrayList<>();

    public int id = -1;
    public int cityId = 0;
    public String cityName = "";
    public int country = 0;
    public String name = "";
    public String sortName = "";
    public String stream = "";
    public float freq = 0;
    public String icon = "";
    public int[] genres = new int[0];
    public boolean isPlaying = false;

    /** Radio station was liked */
    public boolean liked = false;
    /** State of this radio station */
    public State state = State.ENABLED;


    private int TZ = 0;
    /** TimeZone */
    public String tz = "";

    public long lastPlayed = 0;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     *
     * Create Radio station with an icon path relative to the site root
     *
     * @param Name name of radio station
     * @param Stream url of radio stream
     * @param Country country
     * @param Id radio station id
     * @param tz timezone
     * @param Icon icon path
     */
    public RadioStation(String Name, String Stream, int Country, int Id, String tz, String Icon) {
        this.name = Name;
        this.stream = Stream;
        this.country = Country;
        this.id = Id;
        this.icon = "https://radio-icons.example" + Icon;
        this.tz = tz;
        // The shown form keeps the sign and minutes, with only the "UTC" prefix swapped to "GMT".
        this.tz = this.tz.replace("UTC", "GMT");
        // TZ takes only the whole hours: "UTC+3:30" becomes "3", and "UTC-5" becomes "-5", since
        // only "+" is stripped.
        tz = tz.replace("UTC", "");
        tz = tz.replace("+", "");
        int index = tz.indexOf(":");
        if(index != -1)
            tz = tz.substring(0, index);
        // An empty or absent offset gives 0; any other non-numeric remainder makes Integer.valueOf
        // throw NumberFormatException.
        TZ = tz.isEmpty()? 0 : Integer.valueOf(tz);
        pushByArray();
    }

    /**
     * Use this constructor to set city name and sort name of radio
     */
    public RadioStation(int Id, int CityId, String CityName, String Name, String SortName, String Stream, float Freq, String Icon, int[] RadioTypesID){
        this.id = Id;
        this.cityId = CityId;
        this.cityName = CityName;
        this.name = Name;
        this.stream = Stream;
        this.freq = Freq;
        this.icon = Icon;
        this.genres = RadioTypesID;
        this.sortName = SortName;
        pushByArray();
    }

    /**
     * Use this constructor to set city name and timezone of radio
     */
    public RadioStation(int Id, int CityId, String Name, String Stream, float Freq, String Icon, int[] RadioTypesID, String CityName, String Tz){
        this.id = Id;
        this.cityId = CityId;
        this.name = Name;
        this.stream = Stream;
        this.freq = Freq;
        this.icon = Icon;
        this.genres = RadioTypesID;
        this.cityName = CityName;
        this.tz = Tz;
        this.tz = this.tz.replace("UTC", "GMT");
        String offset = Tz.replace("UTC", "");
        offset = offset.replace("+", "");
        // As in the first constructor, TZ takes only the whole hours before ":".
        int index = offset.indexOf(":");
        if(index != -1)
            offset = offset.substring(0, index);
        TZ = offset.isEmpty()? 0 : Integer.valueOf(offset);
        pushByArray();
    }

    /**
     * Use this constructor for favourite radio stations
     */
    public RadioStation(int Id, int CityId, String Name, String Stream, float Freq, String Icon, boolean Liked){
        this.id = Id;
        this.cityId = CityId;
        this.name = Name;
        this.stream = Stream;
        this.freq = Freq;
        this.icon = Icon;
        this.liked = Liked;
        pushByArray();
    }

    /**
     * Use this constructor to set genres and liked flag of radio
     */
    public RadioStation(int Id, int CityId, String Name, String Stream, float Freq, String Icon, int[] RadioTypesID, boolean Liked){
        this.id = Id;
        this.cityId = CityId;
        this.name = Name;
        this.stream = Stream;
        this.freq = Freq;
        this.icon = Icon;
        this.genres = RadioTypesID;
        this.liked = Liked;
        pushByArray();
    }


    public RadioStation(){
    }

    /**
     * Use for copy instance radio station
     */
    public RadioStation(RadioStation station){
        this.id = station.id;
        this.cityId = station.cityId;
        this.name = station.name;
        this.stream = station.stream;
        this.freq = station.freq;
        this.icon = station.icon;
        this.genres = station.genres;
        this.isPlaying = station.isPlaying;
        this.liked = station.liked;
        this.cityName = station.cityName;
        this.country = station.country;
        this.sortName = station.sortName;
        this.TZ = station.TZ;
        this.tz = station.tz;
        this.lastPlayed = station.lastPlayed;
    }

    /**
     * Push instance of this radio station to static list radio stations
     */
    private void pushByArray() {
        stations.add(this);
    }

    /**
     * Returns the first registered station with this id unchanged; the other arguments are used
     * only when none exists yet, and the new station gets an empty city name.
     */
    public static RadioStation getOrCreate(int Id, int CityId, String Name, String SortName, String Stream, float Freq, String Icon, int[] RadioTypesID) {
        RadioStation station = getByID(Id);
        if (station == null)
            station = new RadioStation(Id, CityId, "", Name, SortName, Stream, Freq, Icon, RadioTypesID);
        return station;
    }

    public void setStatePlay() {
        setState(State.PLAY);
    }

    public void setStateStop() {
        setState(State.STOP);
    }

    public void setStateEnabled() {
        setState(State.ENABLED);
    }

    public void setStateBuff() {
        setState(State.BUFF);
    }

    /**
     * Applies the state to every registered instance with the same id, so all duplicates of one
     * station show the same state.
     */
    public void setState(State state) {
        this.state = state;
        for (RadioStation station :
                stations) {
            if (station.id == id)
                station.state = state;
        }
    }

    /**
     * All possible radio station state
     */
    public enum State {
        PLAY, STOP, BUFF, ENABLED
    }

    /**
     * Returns true this radio station genre included selected genre spinner
     */
    public boolean inSelectedGenre() {
        // if All genre types
        if (RadioApp.getInstance().getCurrentGenre().getId() == 0)
            return true;
        // if genre types not set
        if (genres == null || genres.length == 0)
            return false;
        // if genre contain selected genre
        for (int i = 0; i < this.genres.length; i++) {
            if (this.genres[i] == RadioApp.getInstance().getCurrentGenre().getId())
                return true;
        }
        // if genre does not contain selected genre
        return false;
    }

    /**
     * Unlike inSelectedGenre, a null genres array here throws NullPointerException for any
     * non-zero genreId.
     */
    public boolean inGenre(int genreId) {
        // if All genre types
        if (genreId == 0)
            return true;
        // if genre contain selected genre
        for (int i = 0; i < this.genres.length; i++) {
            if (this.genres[i] == genreId)
                return true;
        }
        // if genre does not contain selected genre
        return false;
    }

    /**
     * Get radio station from static list radio stations by radio station id
     * @param Id id radio station
     */
    private static RadioStation getByID(int Id) {
        // CopyOnWriteArrayList iterates over a snapshot, so this lock is only needed for code that
        // also synchronizes on the list.
        synchronized (stations) {
            for (RadioStation station :
                    stations) {
                if (station.id == Id)
                    return station;
            }
        }
        return null;
    }

    /**
     * Resets every registered station to ENABLED except those with the given id; setStateEnabled
     * also resets same-id duplicates, so the excluded id stays untouched.
     */
    public static void setStateEnabledWithoutID(int idToExc) {
        synchronized (stations) {
            for (RadioStation station :
                    stations) {
                if (station.id == idToExc)
                    continue;
                station.setStateEnabled();
            }
        }
    }

    public String getStringState() {
        switch (state) {
            case PLAY:
                return "PLAY";
            case STOP:
                return "STOP";
            case BUFF:
                return "BUFF";
            default:
                return "ENABLED";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly; the state field is not
     * written, so a restored station starts as ENABLED.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.cityId);
        dest.writeString(this.cityName);
        dest.writeInt(this.country);
        dest.writeString(this.name);
        dest.writeString(this.sortName);
        dest.writeString(this.stream);
        dest.writeFloat(this.freq);
        dest.writeString(this.icon);
        dest.writeIntArray(this.genres);
        dest.writeByte((byte) (this.isPlaying ? 1 : 0));
        dest.writeByte((byte) (this.liked ? 1 : 0));
        dest.writeInt(this.TZ);
        dest.writeString(this.tz);
        dest.writeLong(this.lastPlayed);
    }

    /**
     * Not added to the static list, so setState calls on other instances do not reach a restored
     * station.
     */
    private RadioStation(Parcel in) {
        this.id = in.readInt();
        this.cityId = in.readInt();
        this.cityName = in.readString();
        this.country = in.readInt();
        this.name = in.readString();
        this.sortName = in.readString();
        this.stream = in.readString();
        this.freq = in.readFloat();
        this.icon = in.readString();
        this.genres = in.createIntArray();
        this.isPlaying = in.readByte() != 0;
        this.liked = in.readByte() != 0;
        this.TZ = in.readInt();
        this.tz = in.readString();
        this.lastPlayed = in.readLong();
    }

    public static final Parcelable.Creator<RadioStation> CREATOR = new Parcelable.Creator<RadioStation>() {
        @Override
        public RadioStation createFromParcel(Parcel source) {
            return new RadioStation(source);
        }

        @Override
        public RadioStation[] newArray(int size) {
            return new RadioStation[size];
        }
    };
}
