// Stand-in for the ad SDK (an ad service, not rebuilt here): the parameters of an ad request. It keeps what was set, in order, and
// shows it in toString().
package com.qq.e.comm.constants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoadAdParams {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private void set(String name, Object value) {
        values.put(name, value);
    }

    public void setExperimentId(String[] experimentId) { set("experimentId", Arrays.toString(experimentId)); }
    public void setExperimentType(int experimentType) { set("experimentType", experimentType); }
    public void setReqSource(String reqSource) { set("reqSource", reqSource); }
    public void setStrSourceFrom(String sourceFrom) { set("strSourceFrom", sourceFrom); }
    public void setUserType(int userType) { set("userType", userType); }
    public void setUid(String uid) { set("uid", uid); }
    public void setLoginAppId(String loginAppId) { set("loginAppId", loginAppId); }
    public void setLoginOpenid(String loginOpenid) { set("loginOpenid", loginOpenid); }
    public void setLoginType(LoginType loginType) { set("loginType", loginType); }
    public void setFlowSourceId(int flowSourceId) { set("flowSourceId", flowSourceId); }
    public void setRootPassThrough(Map<String, Object> rootPassThrough) { set("rootPassThrough", rootPassThrough); }
    public void setPassThroughInfo(Map<String, Object> passThroughInfo) { set("passThroughInfo", passThroughInfo); }
    public void setS2sExtInfo(Map<String, Object> s2sExtInfo) { set("s2sExtInfo", s2sExtInfo); }
    public void setApkNames(String[] apkNames) { set("apkNames", Arrays.toString(apkNames)); }
    public void setUserTypeList(int[] userTypeList) { set("userTypeList", Arrays.toString(userTypeList)); }

    @Override
    public String toString() {
        return "LoadAdParams" + values;
    }
}
