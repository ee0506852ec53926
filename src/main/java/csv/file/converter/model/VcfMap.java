/*
 * Keeps a flat set of public static int fields, each starting at 0, that any code in the process
 * can read or assign; nothing here sets, checks or resets them, so a value stays until some caller
 * overwrites it.
 */
package csv.file.converter.model;

public class VcfMap {

    /**
     * Every field is static, so one assignment is seen by all readers at once and there is no
     * per-instance state; 0 is the starting value for each, so a reader cannot tell an unassigned
     * field from one set to 0.
     */
    public static int name_first = 0;
    public static int name_middle = 0;
    public static int name_last = 0;
    public static int phonetic_name_first = 0;
    public static int phonetic_name_middle = 0;
    public static int phonetic_name_last = 0;
    public static int name_prefix = 0;
    public static int name_suffix = 0;
    public static int nickname = 0;
    public static int birthday = 0;
    public static int anniversary = 0;
    public static int aim = 0;
    public static int skype = 0;
    public static int jabber = 0;
    public static int qq = 0;
    public static int xmpp = 0;
    public static int yahoo = 0;
    public static int msn = 0;
    public static int sip = 0;
    public static int icq = 0;
    public static int irc = 0;
    public static int fb = 0;
    public static int job_title = 0;
    public static int company = 0;
    public static int job_description = 0;
    public static int manager = 0;
    public static int assistant = 0;
    public static int net_meeting = 0;
    public static int hangout = 0;
    public static int whatsapp = 0;
    public static int mobile = 0;
    public static int home_fax = 0;
    public static int work_fax = 0;
    public static int pager = 0;
    public static int main = 0;
    public static int note = 0;
    public static int mother = 0;
    public static int parent = 0;
    public static int father = 0;
    public static int partner = 0;
    public static int friend = 0;
    public static int relative = 0;
    public static int spouse = 0;
    public static int domestic_partner = 0;
    public static int child = 0;
    public static int referred_by = 0;
    public static int brother = 0;
    public static int sister = 0;
    public static int website = 0;

    /**
     * The home, work and other groups each repeat the same five fields: address, city, state,
     * country and zip.
     */
    public static int address_home = 0;
    public static int city_home = 0;
    public static int state_home = 0;
    public static int country_home = 0;
    public static int zip_home = 0;

    public static int address_work = 0;
    public static int city_work = 0;
    public static int state_work = 0;
    public static int country_work = 0;
    public static int zip_work = 0;

    public static int address_other = 0;
    public static int city_other = 0;
    public static int state_other = 0;
    public static int country_other = 0;
    public static int zip_other = 0;

    /**
     * The three email fields follow the same three-way split, under the names personal, work and
     * other.
     */
    public static int email_personal = 0;
    public static int email_work = 0;
    public static int email_other = 0;

    public static int date_other = 0;

    public static int work = 0;
    public static int home = 0;
    public static int other = 0;
}
