/*
 * Converts ServiceExt entries into ServiceRDP items. createRDPList copies the fields, forces group
 * 2 for access types 0 and 1, and drops hidden entries, access-type-0 entries of other types and
 * entries without a service name. serviceExt2RDP converts a single entry with no filtering and
 * copies the remote-desktop fields only for access type 4. Both use copyGroups to append group ids
 * into the new item's in_groups list.
 */
package com.welvobex.sslvpn.development.tool;

import com.freerdp.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.ServiceRDP;
import com.secure.PLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据合并类。
 * 不考虑线程安全。
 */
public class CombineList {

    /**
     * 合并左侧列表
     */
    public static List<ServiceRDP> createRDPList(List<ServiceExt> serviceRDPList, int rdpOptimize) {
        // Stays null when the input is null; a non-null input always yields a list, which is empty
        // if every entry is filtered out.
        List<ServiceRDP> dataList = null;
        if (serviceRDPList != null) {
            dataList = new ArrayList<ServiceRDP>();
            for (ServiceExt temp : serviceRDPList) {
                // 隐藏内容不显示，跳过
                if (temp.getHide()) {
                    PLog.v("createRDPList hide");
                    continue;
                }
                ServiceRDP rdp = new ServiceRDP();


                // Bind App Info
                if (GlobalApp.isOemJtyh()) {
                    // These four bind fields are copied only when GlobalApp.isOemJtyh() is true;
                    // otherwise they keep ServiceRDP's defaults.
                    rdp.bind_app_pkgname = temp.bind_app_pkgname;
                    rdp.bind_app_sign = temp.bind_app_sign;
                    rdp.bind_username = temp.bind_username;
                    rdp.bind_password = temp.bind_password;
                }
                //its parameter -- begin
                rdp.groupid = temp.groupid;

                // Appends into rdp.in_groups, so that list must already exist, and the source's
                // order and duplicates are kept.
                copyGroups(rdp.in_groups, temp.in_groups);
                //its parameter -- end

                rdp.setId(temp.getId());
                rdp.setGroupId(temp.getGroup_id());
                rdp.setGroupName(temp.getGroup_name());
                rdp.setAccount(temp.getAccount());
                rdp.setPassword(temp.getPassword());
                rdp.setWork_dir(temp.getWork_dir());
                rdp.setWork_program(temp.getWork_program());
                rdp.setIcon(temp.getIcon());
                // Overrides the group id set from getGroup_id above. Example: access type 1 with
                // group id 7 ends with group id 2, while access type 4 keeps 7.
                if (temp.getAccess_type() == 0 || temp.getAccess_type() == 1) {
                    rdp.setGroupId(2);
                }
                rdp.setWindow_size(temp.getWindow_size());
                rdp.setColor(temp.getColor());
                rdp.setEnable_pd(temp.getEnable_pd());
                rdp.setSdcard_use(temp.getSdcard_use());
                rdp.setAccount_type(temp.getAccount_type());
                rdp.setClound_1(temp.getClound_1());
                rdp.setClound_2(temp.getClound_2());
                rdp.setClound_3(temp.getClound_3());
                rdp.setHide(temp.getHide());
                rdp.setUrlPath(temp.getUrlPath());
                rdp.setService_from(temp.getService_from());
                rdp.setRemark(temp.getRemark());
                rdp.setType(temp.getType());
                rdp.setAccess_type(temp.getAccess_type());
                rdp.setSchedule(temp.getSchedule());
                rdp.setHostcheck(temp.getHostcheck());
                rdp.setService_name(temp.getService_name());
                rdp.setServer_name(temp.getServer_name());
                rdp.setIp_list(temp.getIp_list());
                rdp.setPort_list(temp.getPort_list());
                rdp.setPath(temp.getPath());
                rdp.setThru_yn(temp.getThru_yn());
                rdp.setThru_value(temp.getThru_value());
                rdp.setAapp_count(temp.getAapp_count());
                // Every item gets the same rdpOptimize passed by the caller, not a value from the
                // entry.
                rdp.setRdpOptimize(rdpOptimize);
                rdp.its_sso_enable = temp.its_sso_enable;
                // access type 0 keeps only types 1, 2 and 30
                if (rdp.getAccess_type() == 0 && rdp.getType() != 1 && rdp.getType() != 2
                        && rdp.getType() != 30) {
                    // Example: access type 0 with type 5 reaches here and is dropped, while type
                    // 30 goes on to the name check; access types other than 0 never reach this
                    // line.
                    PLog.v("createRDPList type=" + rdp.getType());
                    continue;
                }
                // Entries with a null or empty service name are dropped silently, after all
                // copying is done.
                if (rdp.getService_name() == null || "".equals(rdp.getService_name())) {
                    continue;
                }
                dataList.add(rdp);
            }
        }
        return dataList;
    }


    /**
     * Service to RDP
     */
    public ServiceRDP serviceExt2RDP(ServiceExt s) {
        // Returns null for a null s. Unlike createRDPList this is an instance method, applies no
        // filters, and sets neither hide, URL path, rdpOptimize, the SSO flag nor the access-type
        // group override.
        ServiceRDP r = null;
        if (s != null) {
            r = new ServiceRDP();

            r.groupid = s.groupid;
            copyGroups(r.in_groups, s.in_groups);

            r.setId(s.getId());
            r.setAccess_type(s.getAccess_type());
            r.setType(s.getType());
            r.setSchedule(s.getSchedule());
            r.setHostcheck(s.getHostcheck());
            r.setService_name(s.getService_name());
            r.setServer_name(s.getServer_name());
            r.setIp_list(s.getIp_list());
            r.setPort_list(s.getPort_list());
            r.setPath(s.getPath());
            r.setThru_yn(s.getThru_yn());
            r.setThru_value(s.getThru_value());
            r.setAapp_count(s.getAapp_count());
            r.setRemark(s.getRemark());

            r.setService_from(s.getService_from());
            // remote desktop connect information
            if (s.getAccess_type() == 4) {
                // Only access type 4 gets the group, account, password and display settings; for
                // other types these stay at ServiceRDP's defaults.
                r.setGroupId(s.getGroup_id());
                r.setGroupName(s.getGroup_name());
                r.setAccount(s.getAccount());
                r.setPassword(s.getPassword());
                r.setWork_dir(s.getWork_dir());
                r.setWork_program(s.getWork_program());
                r.setIcon(s.getIcon());
                r.setWindow_size(s.getWindow_size());
                r.setColor(s.getColor());
                r.setEnable_pd(s.getEnable_pd());
                r.setSdcard_use(s.getSdcard_use());
                r.setAccount_type(s.getAccount_type());
                r.setClound_1(s.getClound_1());
                r.setClound_2(s.getClound_2());
                r.setClound_3(s.getClound_3());
            }

        }
        return r;
    }

    /**
     * Appends each element of src to dest in order, keeping whatever dest already held, and
     * returns that same dest list.
     */
    public static List<Integer> copyGroups(List<Integer> dest, List<Integer> src) {
        for (int i = 0; i < src.size(); i++) {
            dest.add(src.get(i));
        }
        return dest;
    }
}
