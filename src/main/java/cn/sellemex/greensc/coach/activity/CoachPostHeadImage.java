/*
 * Reuses the school head-image upload screen and only overwrites its inherited url, auth_code and
 * id fields with coach values when it is built.
 */
package cn.sellemex.greensc.coach.activity;

import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;
import cn.sellemex.greensc.school.activity.SchoolPostHeadImage;

/**
 * 教练上传头像, 与驾校相同, 只是以教练的身份上传到教练的地址
 */
public class CoachPostHeadImage extends SchoolPostHeadImage {
    public CoachPostHeadImage() {
        // The url is BASEServer, PostFile and CoachRole joined in that order, with no separators
        // added.
        url = CoachURLValue.BASEServer + CoachURLValue.PostFile + CoachURLValue.CoachRole;
        auth_code = CoachInfo.AUTH_CODE;
        id = CoachInfo.ID;
    }
}
