/*
 * Tests the pull that groups business-list rows of one first sales team into data-source rows
 * tagged for a main task. The tests reach it in three ways: by dispatching the pull job, by
 * handling a business event about a trigger record, and through a list button over the selected
 * trigger rows. The save job is tested on its own: it writes posted rows and sets the task's
 * unlock status. records() rebuilds a store holding staffing, a retail product and four business
 * rows. assertPulled() holds the expectations the first three tests share: two grouped rows under
 * MT-1, and the task marked complete.
 */
package yrpg.slm.rp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.reload;
import static yrpg.slm.rp.Records.save;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import yrpg.slm.rp.Records;
import yrpg.slm.rp.mservice.PcFlowPullServicePlugin;
import yrpg.slm.rp.plugin.form.PcTriggerBaseFlowPullListPlugin;

/** The pull of the retail business list into data-source rows. */
class PullChainTest {
    /**
     * Shared by records(), the helpers and the assertions; otherTeam and its 999 row serve only
     * the list-button test.
     */
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject team;
    private DynamicObject otherTeam;
    private DynamicObject mainTask;
    private DynamicObject terminalPerson;
    private DynamicObject superior;
    private DynamicObject post;
    private DynamicObject director;
    private DynamicObject manager;
    private DynamicObject goods1;
    private DynamicObject retailProduct;

    @BeforeEach
    void records() {
        Records.clear();
        org = save("bos_org", "number", "O1", "name", "Org1");
        period = save("bd_period", "number", "202603");
        team = save("yrpg_1st_saleteam", "number", "T1");
        mainTask = save("yrpg_rb_main_task", "billno", "MT-1");
        terminalPerson = save("bos_user", "number", "U1");
        superior = save("bos_user", "number", "SUP");
        director = save("bos_user", "number", "DIR");
        manager = save("bos_user", "number", "MGR");
        post = save("yrpg_position", "number", "LS-0001");
        DynamicObject area = save("yrpg_area", "number", "A1");
        // The terminal person's staffing has a superior and no area. The director (LS-0020) and
        // the manager (LS-0003) share area A1, which every business row carries as its branch
        // office.
        staffing(terminalPerson, post, null, superior);
        staffing(director, save("yrpg_position", "number", "LS-0020"), area, null);
        staffing(manager, save("yrpg_position", "number", "LS-0003"), area, null);
        goods1 = save("bd_material", "number", "G1", "status", "C", "enable", "1");
        DynamicObject goods2 = save("bd_material", "number", "G2", "status", "C", "enable", "1");
        retailProduct = save("yrpg_retail_product", "number", "RP1");
        // The retail product lists only goods1, so only the goods1 group is expected to get a
        // retail number.
        entry(retailProduct, "yrpg_retail_pro_entity", "yrpg_material_number", goods1);
        // The two goods1 rows of team T1 (100 and 60) are expected to merge into one data-source
        // row of 160. Goods2's 40 stays a row of its own.
        business(goods1, team, "100", area);
        business(goods1, team, "60", area);
        business(goods2, team, "40", area);
        otherTeam = save("yrpg_1st_saleteam", "number", "T2");
        // A row of team T2: a pull for team T1 must leave it out, and only the MT-2 trigger of the
        // list test picks it up.
        business(goods1, otherTeam, "999", area);
    }

    private void staffing(DynamicObject user, DynamicObject position, DynamicObject area, DynamicObject superiorUser) {
        save("yrpg_rp_ppl", "createorg", org, "yrpg_period", period, "yrpg_user_no", user, "yrpg_position_no", position,
            "yrpg_area_no", area, "yrpg_superior_no", superiorUser, "status", "C", "enable", "1");
    }

    /**
     * Every business row uses the same terminal person, a base price of 10, flow type "1" and the
     * key-product flag. The branch office field stores the area's primary key, not the area
     * object.
     */
    private void business(DynamicObject goods, DynamicObject firstTeam, String amount, DynamicObject area) {
        save("yrpg_re_rebusinesslist", "createorg", org, "yrpg_period", period, "yrpg_goods", goods, "yrpg_firstsalesteam", firstTeam,
            "yrpg_terminalperson", terminalPerson, "yrpg_amount", amount, "yrpg_baseprice", "10", "yrpg_flowtype", "1",
            "yrpg_branchofficenum", area.getPkValue(), "yrpg_key_product", true);
    }

    /**
     * Runs a job by its task class name through JobClient.dispatch. The tests read the store right
     * after this call returns.
     */
    private static void dispatch(Class<?> task, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(task.getName());
        job.setParams(params);
        JobClient.dispatch(job);
    }

    /**
     * Org and period go in as one-element lists of ids, and the main task goes in by its bill
     * number MT-1. firstteam selects team T1, whose business rows are the ones pulled.
     */
    private Map<String, Object> pullParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("org", List.of(org.getLong("id")));
        params.put("period", List.of(period.getLong("id")));
        params.put("task", "MT-1");
        params.put("orgname", "Org1");
        params.put("firstteam", team.getLong("id"));
        params.put("secondteam", 0L);
        return params;
    }

    /**
     * Loads every data-source row with no filter, sorted by amount descending, so the larger group
     * comes first.
     */
    private static DynamicObject[] dataSources() {
        return BusinessDataServiceHelper.load("yrpg_rp_date_src", "yrpg_amount,yrpg_tag,createorg,yrpg_goods,yrpg_terminal_post_no,"
            + "yrpg_superior_no,yrpg_re_director,yrpg_org_manage,yrpg_retail_no,status", null, "yrpg_amount desc");
    }

    /** The rows that a main task pulled. */
    private static DynamicObject[] dataSources(DynamicObject task) {
        // Keeps the rows whose tag equals the main task's tag; this is how a task's rows are told
        // apart from those of another task.
        return Arrays.stream(dataSources()).filter(row -> task.getString("yrpg_tag").equals(row.getString("yrpg_tag"))).toArray(DynamicObject[]::new);
    }

    /** The pulled rows of the records above: two groups of the team's rows. */
    private void assertPulled() {
        // Reloads the task so the assertions see what the job saved, not the copy held by the
        // test.
        DynamicObject task = reload(mainTask);
        // Two: the goods1 group and the goods2 group of team T1.
        assertEquals(2, task.getInt("yrpg_datanum"));
        assertEquals("complete", task.getString("yrpg_unlock_status"));
        DynamicObject[] rows = dataSources(task);
        assertEquals(2, rows.length);
        DynamicObject merged = rows[0];
        // 100 + 60 = 160. compareTo ignores scale, so 160 and 160.00 both pass.
        assertEquals(0, new BigDecimal("160").compareTo(merged.getBigDecimal("yrpg_amount")));
        assertEquals(org.getPkValue(), merged.getDynamicObject("createorg").getPkValue());
        assertEquals(goods1.getPkValue(), merged.getDynamicObject("yrpg_goods").getPkValue());
        assertEquals(post.getPkValue(), merged.getDynamicObject("yrpg_terminal_post_no").getPkValue());
        // The superior, director and manager are read by number through their dot paths: SUP from
        // the terminal person's staffing, and DIR and MGR from the staffing in area A1.
        assertEquals("SUP", merged.getString("yrpg_superior_no.number"));
        assertEquals("DIR", merged.getString("yrpg_re_director.number"));
        assertEquals("MGR", merged.getString("yrpg_org_manage.number"));
        assertEquals(retailProduct.getPkValue(), merged.getDynamicObject("yrpg_retail_no").getPkValue());
        assertEquals("C", merged.getString("status"));
        // Goods2's row of 40 is not in retail product RP1, so it gets no retail number.
        assertEquals(0, new BigDecimal("40").compareTo(rows[1].getBigDecimal("yrpg_amount")));
        assertNull(rows[1].getDynamicObject("yrpg_retail_no"));
    }

    @Test
    void pullJobSavesTheGroupedRowsAndUnlocksTheMainTask() {
        dispatch(GetRpDataSourceFormLxTask.class, pullParams());

        assertPulled();
    }

    @Test
    void eventOfATriggerRecordRunsThePull() {
        DynamicObject trigger = save("yrpg_rb_triggerbase_pc", "org", org, "yrpg_period", period, "yrpg_maintask_number", "MT-1",
            "yrpg_firstteam", team);

        // The event body is a JSON array of objects, each with the record's primary key and entity
        // name. The key is written in as a bare number.
        new PcFlowPullServicePlugin().handleEvent(new KDBizEvent("[{\"objectId\":" + trigger.getPkValue() + ",\"entity\":\"yrpg_rb_triggerbase_pc\"}]"));

        assertPulled();
    }

    @Test
    void listButtonRunsThePullForEachSelectedTriggerRow() {
        DynamicObject trigger = save("yrpg_rb_triggerbase_pc", "org", org, "yrpg_period", period, "yrpg_maintask_number", "MT-1",
            "yrpg_firstteam", team);
        DynamicObject otherTask = save("yrpg_rb_main_task", "billno", "MT-2");
        DynamicObject otherTrigger = save("yrpg_rb_triggerbase_pc", "org", org, "yrpg_period", period, "yrpg_maintask_number", "MT-2",
            "yrpg_firstteam", otherTeam);
        ListView view = new ListView("yrpg_rb_triggerbase_pc");
        BillList list = new BillList("billlistap");
        view.addControl(list);
        PcTriggerBaseFlowPullListPlugin plugin = new PcTriggerBaseFlowPullListPlugin();
        plugin.setView(view);

        // With nothing selected, the button only adds a tip, and no data-source rows are saved.
        plugin.itemClick(new ItemClickEvent(list, "yrpg_flow_fetch"));
        assertEquals(List.of("请先选择数据。"), view.getTips());
        assertEquals(0, dataSources().length);

        // Two triggers are selected: MT-1 for team T1, and MT-2 for team T2.
        list.getSelectedRows().add(new ListSelectedRow(trigger.getPkValue()));
        list.getSelectedRows().add(new ListSelectedRow(otherTrigger.getPkValue()));
        plugin.itemClick(new ItemClickEvent(list, "yrpg_flow_fetch"));
        assertPulled();
        DynamicObject task = reload(otherTask);
        // MT-2 pulls only T2's single 999 row.
        assertEquals(1, task.getInt("yrpg_datanum"));
        assertEquals("complete", task.getString("yrpg_unlock_status"));
        DynamicObject[] rows = dataSources(task);
        assertEquals(1, rows.length);
        assertEquals(0, new BigDecimal("999").compareTo(rows[0].getBigDecimal("yrpg_amount")));
        // Tips build up: the earlier no-selection tip stays, and the run over two selected rows
        // adds a single "running" tip.
        assertEquals(List.of("请先选择数据。", "任务执行中..."), view.getTips());
    }

    @Test
    void pullWithNoRowsUnlocksTheMainTaskAsComplete() {
        Map<String, Object> params = pullParams();
        // A new team T3 with no business rows, so the pull finds nothing.
        params.put("firstteam", save("yrpg_1st_saleteam", "number", "T3").getLong("id"));

        dispatch(GetRpDataSourceFormLxTask.class, params);

        // Even with nothing pulled, the task is unlocked as complete with a data count of 0.
        assertEquals("complete", reload(mainTask).getString("yrpg_unlock_status"));
        assertEquals(0, reload(mainTask).getInt("yrpg_datanum"));
        assertEquals(0, dataSources().length);
    }

    @Test
    void saveJobUnlocksWhenEveryRowOfTheTagIsSavedAndOnAFailure() {
        // The task's data count of 2 and tag TAG1 are set on the held object and saved; these are
        // what the save job is expected to compare the saved rows against.
        mainTask.set("yrpg_datanum", 2);
        mainTask.set("yrpg_tag", "TAG1");
        DynamicObject otherTask = save("yrpg_rb_main_task", "billno", "MT-2", "yrpg_datanum", 1, "yrpg_tag", "TAG2");
        SaveServiceHelper.save(new DynamicObject[] {mainTask});

        // After one of the two rows, the unlock status is still null. It turns "complete" only
        // once the second row of TAG1 is saved.
        dispatch(RpDataSourceSaveTask.class, saveParams("TAG1", row("1")));
        assertNull(reload(mainTask).getString("yrpg_unlock_status"));
        dispatch(RpDataSourceSaveTask.class, saveParams("TAG1", row("2")));
        assertEquals("complete", reload(mainTask).getString("yrpg_unlock_status"));
        assertEquals(2, dataSources().length);

        // An amount that cannot be read as a number marks TAG2's task "error", and the row count
        // stays at 2, so that row is not saved.
        dispatch(RpDataSourceSaveTask.class, saveParams("TAG2", row("not a number")));
        assertEquals("error", reload(otherTask).getString("yrpg_unlock_status"));
        assertEquals(2, dataSources().length);
    }

    /**
     * One posted row as JSON: the org is sent both as createorg and as createorg_id, with the
     * period, goods1 and the amount as text.
     */
    private JSONObject row(String amount) {
        JSONObject row = new JSONObject();
        row.put("createorg", org.getPkValue());
        row.put("yrpg_period", period.getPkValue());
        row.put("createorg_id", org.getPkValue());
        row.put("yrpg_goods", goods1.getPkValue());
        row.put("yrpg_amount", amount);
        return row;
    }

    /**
     * Posts a one-row list under the given task tag, with the org name.
     */
    private static Map<String, Object> saveParams(String tag, JSONObject row) {
        Map<String, Object> params = new HashMap<>();
        params.put("list", List.of(row));
        params.put("task_tag", tag);
        params.put("orgname", "Org1");
        return params;
    }
}
