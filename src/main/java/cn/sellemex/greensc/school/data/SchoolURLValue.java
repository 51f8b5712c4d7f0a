/*
 * Constants for server request URLs: callers join BASEServer, an endpoint path and, for the paths
 * ending in role/, the SchoolRole code.
 */
package cn.sellemex.greensc.school.data;

public class SchoolURLValue {
    public static final String BASEServer = "http://203.0.113.76/greenServer";
    /**
     * Appended after the role/ paths; for example, DeletePhoto becomes /user/delImage/role/33.
     */
    public static final String SchoolRole = "33";
    public static final String SchoolRegister = "/user/register/role/";
    public static final String SchoolLogin = "/user/login/role/";
    public static final String GetSchoolInfo = "/user/getprofile/role/";
    public static final String PostFile = "/user/postImage/role/";
    public static final String UpdateSchoolInfo = "/user/profileUpdate/role/";
    public static final String DeletePhoto = "/user/delImage/role/";//POST
    public static final String GetCoachList = "/SchoolTer/getTutorList";
    public static final String GetCoachDetail = "/SchoolTer/tutorDetail";
    public static final String SchoolAddCoach = "/SchoolTer/addTutor";
    public static final String GetCoachArrangement = "/SchoolTer/getTimeTable";


}
