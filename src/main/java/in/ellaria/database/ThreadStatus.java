/*
 * Bit flags for a thread's status: PRIVATE is 1 and FAVORITE is 2. Each test checks whether its
 * bit is set.
 */
package in.ellaria.database;

public enum ThreadStatus {
    PRIVATE,
    FAVORITE;


    public final int flag = 1 << ordinal();

    public static boolean isPrivate(int statusValue){
        return ((PRIVATE.flag & statusValue) > 0);
    }

    public static boolean isFavorite(int statusValue){
        return ((FAVORITE.flag & statusValue) > 0);
    }

}
