/*
 * Gathers the server base address, the endpoint paths that callers append to it, and the role
 * codes. FragmentArrange, for example, joins BASEServer with PostTimeTable or GetTimeTable to
 * build its request URLs.
 */
package cn.sellemex.greensc.coach.data;

public class CoachURLValue {
    public final static String BASEServer = "http://203.0.113.10/greenServer/index.php";

    //教练的相关值
    public final static String CoachRegister = "/user/register/role/";
    public final static String CoachLogin = "/user/login/role/";
    public final static String GetCoachInfo = "/user/getprofile/role/";
    public final static String UpdateInfo = "/user/profileUpdate/role/";
    public final static String GetCheckNo = "/user/identityCode";
    public final static String Role_coa = "44";
    //学员的相关值
    public final static String Role_stu = "22";
    //学校的相关值
    public final static String Role_sch = "33";
    /**
     * An alias of the coach role code, so code that uses CoachRole follows any change to Role_coa.
     */
    public final static String CoachRole = Role_coa;
    //读取学校列表
    public final static String GetSchoolList = "/user/regilist/role/";
    //图片上传
    public final static String PostFile = "/user/postImage/role/";
    //图片删除
    public final static String DeletePhoto = "/user/delImage/role/";

    //发布时间表
    public final static String PostTimeTable = "/TutorTer/postTimeTable";
    //获得下课列表
    public final static String GetArrangement = "/TutorTer/getTimeTable";
    //获得课程详情
    public final static String GetOrderDetails = "/TutorTer/getTimeDetail";
    //读取某日的发布时间
    public final static String GetTimeTable = "/TutorTer/getDayTable";
    //取消订单请求
    public final static String CancelOrder = "/TutorTer/cancelTime";


}
