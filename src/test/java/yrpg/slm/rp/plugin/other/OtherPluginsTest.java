/*
 * Drives event service plug-ins with a KDBizEvent whose JSON payload names the record's id and
 * entity, and drives the reach-to-salary-detail conversion plug-in with an entity set built by
 * hand. The operation plug-ins return an OperationResult. The flow plug-in returns null and
 * records a flow start in IscFlowService. The conversion plug-in edits the converted entities in
 * place, so assertions read the same objects afterwards.
 */
package yrpg.slm.rp.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.rp.Records.entry;
import static yrpg.slm.rp.Records.save;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.mservice.IscFlowService;
import yrpg.slm.rp.Records;

/** The event plug-ins that run an operation or a flow on the event's record, and the conversion plug-in. */
class OtherPluginsTest {
    private DynamicObject record;
    private KDBizEvent event;

    @BeforeEach
    void records() {
        Records.clear();
        record = save("yrpg_rp_salary_detail", "billstatus", "A");
        // The id is quoted here and bare in the trigger event below, so both payload forms are
        // exercised.
        event = new KDBizEvent("[{\"objectId\":\"" + record.getPkValue() + "\",\"entity\":\"yrpg_rp_salary_detail\"}]");
    }

    @Test
    void operationEventsRunTheirOperationOnTheEventsRecord() {
        DynamicObject trigger = save("yrpg_rb_triggerbase_pc");
        KDBizEvent triggerEvent = new KDBizEvent("[{\"objectId\":" + trigger.getPkValue() + ",\"entity\":\"yrpg_rb_triggerbase_pc\"}]");
        for (IEventServicePlugin plugin : new IEventServicePlugin[] {new DataAllCalServicePlugin(), new DataAllPreServicePlugin(),
            new DataSelPreServicePlugin(), new RpGetIndexServicePlugin()}) {
            OperationResult result = (OperationResult) plugin.handleEvent(triggerEvent);
            assertTrue(result.isSuccess(), plugin.getClass().getSimpleName() + ": " + result.getMessage());
            // The trigger's id must be the only success id, so each plug-in operates on exactly
            // the event's record.
            assertEquals(List.of(trigger.getPkValue()), result.getSuccessPkIds(), plugin.getClass().getSimpleName());
        }
    }

    @Test
    void selCalStartsTheReachDetailFlowWithTheRecordsId() {
        assertNull(new DataSelCalServicePlugin().handleEvent(event));

        List<Map<String, Object>> starts = IscFlowService.getStarts();
        // Takes the last recorded start, the one this call made.
        Map<String, Object> last = starts.get(starts.size() - 1);
        assertEquals("slm_yrpg_rp_reach_detail", last.get("flow"));
        assertEquals(List.of(record.getPkValue()), last.get("inputs"));
    }

    @Test
    void conversionDropsAssessmentEntriesWithoutAnAssessmentNumber() {
        DynamicObject item1 = save("yrpg_appraisal_item", "number", "LS-0001");
        DynamicObject item2 = save("yrpg_appraisal_item", "number", "LS-0002");
        entry(record, "yrpg_assess_detail_e", "yrpg_rp_assessment_no", item1);
        // The middle entry lacks an assessment number; removing it must keep the other two in
        // their order.
        entry(record, "yrpg_assess_detail_e", "yrpg_rp_assessment_no", null);
        entry(record, "yrpg_assess_detail_e", "yrpg_rp_assessment_no", item2);
        // A second entity whose only entry lacks a number checks that every converted entity is
        // processed and that one can end with no entries at all.
        DynamicObject other = save("yrpg_rp_salary_detail");
        entry(other, "yrpg_assess_detail_e", "yrpg_rp_assessment_no", null);
        ExtendedDataEntitySet converted = new ExtendedDataEntitySet();
        converted.add("yrpg_rp_salary_detail", record);
        converted.add("yrpg_rp_salary_detail", other);

        new ReachToSalaryDetatilConvertPlugin().afterConvert(new AfterConvertEventArgs(converted));

        assertEquals(List.of("LS-0001", "LS-0002"), record.getDynamicObjectCollection("yrpg_assess_detail_e").stream()
            .map(row -> row.getString("yrpg_rp_assessment_no.number")).collect(Collectors.toList()));
        assertTrue(other.getDynamicObjectCollection("yrpg_assess_detail_e").isEmpty());
    }
}
