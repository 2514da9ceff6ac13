/*
 * Stand-in for the host framework's ApplicationConstants (the framework is not in this repository).
 * Holds the log switch and the rule and event codes that the beans pass.
 */
package cms.service.app;

public class ApplicationConstants {

    public static boolean GENERATE_LOG = Boolean.getBoolean("generate.log");

    // rule codes: 1 = insert, 2 = delete; stage 2 = before, 1 = after
    public static final int ACT_INSERT = 1;
    public static final int ACT_DELETE = 2;
    public static final int EVT_PRE = 2;
    public static final int EVT_POST = 1;
    public static final int EVENT_INSERT = 1;
    public static final int EVENT_DELETE = 2;
    public static final int OBJETRULE_ACTION_BEFORE = 2;
    public static final int OBJETRULE_ACTION_AFTER = 1;
    public static final int POLICY_PARENT = 1;
    public static final int POLICY_CHILD = 2;
    public static final int POLICY_CANCEL = 2;
    public static final int POLICY_IMMEDIATE = 2;
    public static final int POLICY_POST = 1;
}
