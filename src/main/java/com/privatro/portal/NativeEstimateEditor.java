/*
 * Edits a single estimate draft held as a JSON object, which is saved in the local store under a
 * fixed draft key. Field edits change that object in place and then call persist. Persisting
 * converts the typed tax and deposit text to basis points, writes the draft and refreshes the
 * summary and headline views. The AI actions build a request with aiRequest and run on the
 * NativeStore.analysis executor. Back on the UI thread they act only if the same screen is still
 * current and neither the request nor the item list has changed. The generating flag, the proposal
 * field and activity.current are shared by these flows, and item pricing runs from quantity
 * through grossAmount to amount.
 */
package com.privatro.portal;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its screens through MainActivity helpers such as section, say, input and button, and
 * relies on NativeEstimateFlow, NativeEstimateSave and NativeEstimatePicker for rendering, saving
 * and product picking.
 */
final class NativeEstimateEditor {
    /**
     * The draft is the live object that every editor writes into, and key is the store slot it is
     * saved under on each persist.
     */
    final MainActivity activity; final JSONObject draft; final String key;
    /**
     * tax and deposit hold the raw percent text the user typed, so input that does not parse is
     * still kept. The generating flag disables the AI buttons while a request runs, and proposal
     * holds the AI result currently under review.
     */
    String tax, deposit; int page; String submittedSignature; TextView summary, headline; Button saveButton; boolean generating = false, saving = false; JSONObject proposal; TextView saveStatus;
    NativeEstimateEditor(MainActivity activity, JSONObject record) {
        // Uses a stored _draft_key if there is one, otherwise "estimate_" plus the record id, or a
        // fresh NativeData.id() for a record with no id. The key is written back so later opens
        // find the same slot.
        this.activity=activity; draft=NativeEstimateDrafts.open(activity.store, record); key=draft.optString("_draft_key","estimate_"+(NativeData.text(draft,"id").isEmpty()?NativeData.id():NativeData.text(draft,"id"))); NativeData.put(draft,"_draft_key",key);
        // Defaults the terms to the brand's terms only when the key is missing; a terms value that
        // is present but empty is left as it is.
        if(!draft.has("terms")) NativeData.put(draft,"terms",NativeData.text(NativeData.object(activity.store.snapshot(),"brand"),"terms"));
        if(!draft.has("estimate_label")) NativeData.put(draft,"estimate_label","Estimate");
        // If no typed text was saved, the percent is derived from basis points: tax_bp 825 gives
        // "8.25", and a missing value gives "0.0". The section index defaults to 1 and is clamped
        // to 0..3, so 7 becomes 3 and -2 becomes 0.
        tax=draft.optString("_tax_input",String.valueOf(draft.optDouble("tax_bp",0)/100.0)); deposit=draft.optString("_deposit_input",String.valueOf(draft.optDouble("deposit_bp",0)/100.0)); page=Math.max(0,Math.min(3,draft.optInt("_ui_section",1)));
        // Without a stored value, the signature is computed from the draft as it was just opened.
        submittedSignature=draft.optString("_submitted_signature",NativeEstimateFlow.signature(draft));
        // A saved record with no stored signature takes its current signature as the one
        // submitted. It is also marked acknowledged unless its id starts with "off_", which
        // generate treats as not yet synced, or the record is pending.
        if(!draft.has("_submitted_signature")&&!NativeData.text(draft,"id").isEmpty()){NativeData.put(draft,"_submitted_signature",submittedSignature); if(!NativeData.text(draft,"id").startsWith("off_")&&!draft.optBoolean("pending")) NativeData.put(draft,"_acknowledged_signature",submittedSignature);}
    }
    /**
     * The raw text is written first so it survives even when it does not parse. Basis points
     * change only when both values parse and are finite: "8.25" gives 825, while "abc" or "NaN"
     * leaves both old values in place. The view refresh is posted to the UI thread, and the null
     * checks cover views that have not been built yet.
     */
    void persistNow() throws Exception { NativeData.put(draft,"_tax_input",tax); NativeData.put(draft,"_deposit_input",deposit); NativeData.put(draft,"_ui_section",page); try{double t=Double.parseDouble(tax), d=Double.parseDouble(deposit); if(Double.isFinite(t)&&Double.isFinite(d)){NativeData.put(draft,"tax_bp",Math.round(t*100)); NativeData.put(draft,"deposit_bp",Math.round(d*100));}}catch(Exception ignored){} activity.store.draft(key,draft); activity.runOnUiThread(()->{if(summary!=null)summary.setText(NativeEstimateFlow.summary(this));if(headline!=null)headline.setText(NativeEstimateFlow.headline(this));});}
    /**
     * Reports failures through activity.error instead of throwing, which lets text-change
     * callbacks call it directly.
     */
    void persist(){try{persistNow();}catch(Exception e){activity.error(e);}}
    void show(){NativeEstimateFlow.show(this);}
    void save(){NativeEstimateSave.save(this);}

    /**
     * All four permissions are needed. generate checks this again on the background thread before
     * calling the server.
     */
    boolean canAI(){return activity.store.allows("ai")&&activity.store.allows("estimates.manage")&&activity.store.allows("estimates.view")&&activity.store.allows("catalog.view");}
    /**
     * Rooms form the outer loop, so output follows jobRooms order. Work rows whose resolved room
     * is not among those rooms are dropped, as are rows with blank descriptions. Each kept item
     * takes the room's own id, plus area_id when one is set.
     */
    JSONArray roomWork(){JSONArray out=new JSONArray(); for(JSONObject room:jobRooms())for(JSONObject work:NativeData.rows(NativeData.array(draft,"room_work")))if(activity.store.resolve(NativeData.text(work,"room_id")).equals(NativeData.text(room,"id"))&&!NativeData.text(work,"description").trim().isEmpty()){JSONObject item=NativeData.obj("room_id",NativeData.text(room,"id"),"description",NativeData.text(work,"description")); if(!NativeData.text(work,"area_id").isEmpty())NativeData.put(item,"area_id",NativeData.text(work,"area_id")); out.put(item);} return out;}

    /**
     * Spec copies have room_id passed through store.resolve, and the draft itself is left
     * unchanged. Tax becomes basis points from the raw text, so "7.5" gives 750; text that does
     * not parse gives -1, which generate rejects.
     */
    JSONObject aiRequest(){JSONArray manual=new JSONArray(); for(JSONObject row:NativeData.rows(NativeData.array(draft,"specs"))){JSONObject copy=NativeData.copy(row); if(row.has("room_id"))NativeData.put(copy,"room_id",activity.store.resolve(NativeData.text(row,"room_id"))); manual.put(copy);} double parsed=Double.NaN; try{parsed=Double.parseDouble(tax);}catch(Exception ignored){} return NativeEstimateContext.request(draft,activity.store.resolve(NativeData.text(draft,"job_id")),manual,roomWork(),Double.isFinite(parsed)?Math.round(parsed*100):-1L,activity.store.resolve(NativeData.text(draft,"id")));}

    /**
     * Every room gets a room-wide field with an empty area id. Rooms with more than one area also
     * get one field per area, while a room with a single area gets only the room-wide field.
     */
    void roomWorkFields(){activity.section("What needs done in each room?"); activity.say("Describe the work in your own words. AI uses each room's measurements and your catalog to prepare a proposal for review."); for(JSONObject room:jobRooms()){workInput(room,"",NativeData.title(room)); if(NativeData.array(room,"areas").length()>1)for(JSONObject area:NativeData.rows(NativeData.array(room,"areas")))workInput(room,NativeData.text(area,"id"),NativeData.text(area,"name"));}
        if(jobRooms().isEmpty())activity.say("Add room layouts to this job for separate room instructions. You can still describe the work in Scope.");
        activity.say("Room instructions stay in this estimate for staff. Leave unaffected rooms blank. Notes save on this phone offline. Submit when connected; required rooms sync before the local AI starts. Up to 2,000 characters per room, 10,000 combined with Scope.");
        // Both AI buttons stay disabled while a request runs or when no job is chosen.
        if(canAI()){activity.button("Preview prepared AI instructions",this::previewBrief).setEnabled(!generating&&!NativeData.text(draft,"job_id").isEmpty());activity.primary(generating?"Preparing estimate…":"Build estimate with AI",this::generate).setEnabled(!generating&&!NativeData.text(draft,"job_id").isEmpty()); resumeQuestionControl();
            // The question request needs an authenticated session and at least one item in the
            // draft.
            if(canAI()&&NativeData.array(draft,"specs").length()>0)activity.button("Ask about unfinished items",this::askQuestions).setEnabled(activity.store.authenticated&&!generating);
        }}
    /**
     * A saved proposal reopens only when its saved request still equals a fresh aiRequest and the
     * spec list text is unchanged. Otherwise the user is told to build a new proposal.
     */
    void resumeQuestionControl(){if(!canAI()||!draft.has("_clarification_proposal"))return;activity.button("Resume estimate questions",()->{JSONObject sent=NativeData.object(draft,"_clarification_baseline");String original=NativeData.text(draft,"_clarification_original");if(NativeEstimateContext.same(sent,aiRequest())&&original.equals(NativeData.array(draft,"specs").toString())){proposal=NativeData.object(draft,"_clarification_proposal");activity.go(()->reviewProposal(sent,original));return;}activity.message("This draft changed. Build a fresh proposal.");});}
    /**
     * The field starts from the last matching row's text. Each change removes every row for this
     * room and area pair and appends a single replacement, so exactly one row per pair remains. An
     * emptied field still leaves a row, and roomWork then skips it.
     */
    void workInput(JSONObject room,String areaId,String title){String roomId=NativeData.text(room,"id"),current=""; for(JSONObject work:NativeData.rows(NativeData.array(draft,"room_work")))if(activity.store.resolve(NativeData.text(work,"room_id")).equals(roomId)&&NativeData.text(work,"area_id").equals(areaId))current=NativeData.text(work,"description"); EditText input=activity.input("Work needed in "+title,current,false); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setMinLines(3); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); MainActivity.changed(input,()->{JSONArray updated=new JSONArray(); for(JSONObject work:NativeData.rows(NativeData.array(draft,"room_work")))if(!(activity.store.resolve(NativeData.text(work,"room_id")).equals(roomId)&&NativeData.text(work,"area_id").equals(areaId)))updated.put(work); JSONObject replacement=NativeData.obj("room_id",roomId,"description",input.getText().toString()); if(!areaId.isEmpty())NativeData.put(replacement,"area_id",areaId); updated.put(replacement); NativeData.put(draft,"room_work",updated); persist();});}

    /**
     * The request and the spec list text are captured at the tap and serve as the baseline for the
     * staleness check when the result returns. A request needs Scope text or at least one room
     * description.
     */
    void generate(){JSONObject sent=aiRequest(); String before=NativeData.array(draft,"specs").toString(); if(NativeData.text(sent,"request").trim().isEmpty()&& NativeData.array(sent,"room_work").length()==0){activity.message("Describe the work in a room or in Scope first.");return;}
        // Tax must be 0–3000 basis points (0–30%), and unparseable text (-1) fails too. The
        // captured activity.current acts as a token: a result that arrives after navigation is
        // dropped. In the background the job is prepared first, so the live request rebuilt after
        // it can differ from the one captured at the tap. Unsynced job ids and queued room records
        // for this job stop the run before any server call. The brief is fetched before
        // ai.propose, and its prompt fills prepared_prompt when the response lacks one.
        long sentTax=sent.optLong("tax_bp",-1); if(sentTax<0||sentTax>3000){activity.message("Enter a tax percentage between 0 and 30 first.");return;} generating=true;persist();show();Runnable generation=activity.current;NativeStore.analysis.execute(()->{try{activity.store.prepareEstimate(NativeData.text(draft,"job_id"));activity.requireOnline();if(!canAI())throw new Exception("Your account no longer has permission to use estimate AI.");JSONObject live=aiRequest();String jobId=NativeData.text(live,"job_id");if(jobId.startsWith("off_"))throw new Exception("Finish syncing this job first. Your instructions are saved.");for(JSONObject queued:NativeData.rows(activity.store.pending())){JSONObject payload=NativeData.object(queued,"payload");if((NativeData.text(queued,"record_kind").equals("room")||NativeData.text(queued,"kind").equals("room"))&&activity.store.resolve(NativeData.text(payload,"job_id")).equals(jobId))throw new Exception("A room needs attention in Sync. Correct it there, then submit these saved instructions again.");}JSONObject preparedContext=preparedBrief(live);JSONObject result=activity.store.api.action("ai.propose",live);if(NativeData.text(result,"prepared_prompt").isEmpty())NativeData.put(result,"prepared_prompt",NativeData.text(preparedContext,"prompt"));activity.runOnUiThread(()->{generating=false;if(activity.current!=generation)return;if(!NativeEstimateContext.same(live,aiRequest())||!before.equals(NativeData.array(draft,"specs").toString())){show();activity.message("This draft changed during analysis. Build a new proposal.");return;}proposal=result;activity.go(()->reviewProposal(live,before));});}catch(Exception e){activity.runOnUiThread(()->{generating=false;if(activity.current==generation){show();activity.error(e);}});}});}

    /**
     * 404 and 405 responses become a plain IOException with a readable message. Any other failure
     * is rethrown unchanged.
     */
    JSONObject preparedBrief(JSONObject sent)throws Exception{try{return activity.store.api.request("/api/estimate-assistant/brief",sent);}catch(NativeAPI.Failure e){if(e.status!=404&&e.status!=405)throw e;throw new IOException("The office server needs its estimate update before this request can run. Your draft is saved.");}}

    /**
     * The request and the spec list text are captured on the background thread after the job is
     * prepared. On return only the request is compared, not the spec list.
     */
    void askQuestions(){if(generating)return; generating=true; persist(); show(); Runnable request=activity.current; NativeStore.analysis.execute(()->{try{activity.store.prepareEstimate(NativeData.text(draft,"job_id")); activity.requireOnline(); JSONObject sent=aiRequest(); String before=NativeData.array(draft,"specs").toString(); JSONObject result=activity.store.api.request("/api/estimate-assistant/questions",sent); activity.runOnUiThread(()->{generating=false; if(activity.current!=request)return; if(!NativeEstimateContext.same(sent,aiRequest())){show(); activity.message("This draft changed. Refresh its questions."); return;} proposal=result; activity.go(()->reviewProposal(sent,before));
            });}catch(Exception e){activity.runOnUiThread(()->{generating=false; if(activity.current==request){show(); activity.error(e);}});}});}

    /**
     * Shows the server-prepared prompt. Its build button checks again that the draft still matches
     * the request the preview was made from, then leaves this screen and starts generate.
     */
    void previewBrief(){if(!canAI())return;generating=true;persist();show();Runnable task=activity.current;NativeStore.analysis.execute(()->{try{activity.store.prepareEstimate(NativeData.text(draft,"job_id"));activity.requireOnline();JSONObject sent=aiRequest();JSONObject result=preparedBrief(sent);activity.runOnUiThread(()->{generating=false;if(activity.current!=task)return;if(!NativeEstimateContext.same(sent,aiRequest())){show();activity.message("This draft changed. Prepare the instructions again.");return;}activity.go(()->{activity.screen("Prepared AI instructions");activity.say(NativeData.text(result,"prompt"));activity.say("Uses this draft's items and prices, available products, job details and room measurements.");activity.primary("Build estimate with these instructions",()->{if(!NativeEstimateContext.same(sent,aiRequest())){activity.message("This draft changed. Prepare the instructions again.");return;}activity.back();generate();});});});}catch(Exception e){activity.runOnUiThread(()->{generating=false;if(activity.current==task){show();activity.error(e);}});}});}
    /**
     * Stores the proposal, its baseline request and the original spec list text in the draft and
     * persists them, so resumeQuestionControl can reopen this review later. Each re-render comes
     * from calling this method again.
     */
    void reviewProposal(JSONObject sent,String before){NativeData.put(draft,"_clarification_proposal",proposal);NativeData.put(draft,"_clarification_baseline",sent);NativeData.put(draft,"_clarification_original",before);persist();activity.screen("Review AI estimate");activity.say(NativeData.text(NativeData.object(proposal,"presentation"),"title"));activity.say(NativeData.text(proposal,"summary")); if(!NativeData.text(proposal,"prepared_prompt").isEmpty()) activity.quiet("View prepared AI instructions",()->activity.go(()->{activity.screen("Prepared AI instructions");activity.say(NativeData.text(proposal,"prepared_prompt"));}));
        for(JSONObject section:NativeData.rows(NativeData.array(NativeData.object(proposal,"presentation"),"sections"))){activity.say(NativeData.text(section,"title"));activity.say(NativeData.text(section,"body"));activity.say("References: "+NativeData.array(section,"source_ids").toString());}
        for(int i=0;i<NativeData.array(proposal,"questions").length();i++)activity.say(NativeData.array(proposal,"questions").optString(i));
        // Clarification edits use the same validity test as the apply button, and each update is
        // also written into the draft's saved proposal.
        NativeEstimateClarifications.render(this,sent,proposal,()->canAI()&&NativeEstimateContext.same(sent,aiRequest())&&before.equals(NativeData.array(draft,"specs").toString()),current->{proposal=current;NativeData.put(draft,"_clarification_proposal",proposal);},()->reviewProposal(sent,before));
        // Item edits change the proposal's spec rows in place, and removals re-render the review.
        proposalItems(NativeData.array(proposal,"specs"),()->reviewProposal(sent,before));
        // Before anything changes, validity is checked again. Applying replaces the whole spec
        // list and clears the saved proposal, which removes the resume button. The tax text is
        // updated along with tax_bp because persistNow rewrites tax_bp from that text: a proposed
        // 600 becomes "6.0", then 600 again.
        activity.say("Review the items, quantities and prices. Applying replaces this draft's item list; you can edit it before approval.");activity.primary("Use proposed item list",()->{if(!canAI()||!NativeEstimateContext.same(sent,aiRequest())||!before.equals(NativeData.array(draft,"specs").toString())){activity.message("This draft changed. Build a new proposal.");return;} NativeData.put(draft,"specs",NativeData.array(proposal,"specs")); NativeEstimateClarifications.applyNotes(draft,proposal); draft.remove("_clarification_proposal"); if(proposal.has("tax_bp")){NativeData.put(draft,"tax_bp",proposal.opt("tax_bp"));tax=String.valueOf(proposal.optDouble("tax_bp")/100.0);} NativeData.put(draft,"presentation",NativeEstimatePresentation.apply(proposal,NativeData.object(draft,"presentation")));persist();activity.back();}).setEnabled(NativeData.array(proposal,"specs").length()>0&&!generating);
        // Going back leaves the draft and the saved proposal as they are.
        activity.button("Keep current draft",activity::back);}

    /**
     * A row's label is "Whole job" unless its room matches, and a matching area name replaces the
     * room title. Header rows also get a remove button. When the list is the proposal's own array
     * (same instance), clarifications are re-indexed after a removal. For example, removing index
     * 2 drops those at 2, moves 5 to 4, and leaves 1 and null indexes alone.
     */
    void proposalItems(JSONArray specs,Runnable refresh){for(int i=0;i<specs.length();i++){JSONObject row=specs.optJSONObject(i); if(NativeData.text(row,"kind").equals("header"))activity.say(NativeData.text(row,"title"));else{EditText name=activity.input("Item name "+(i+1),titleFor(row),false); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)}); MainActivity.changed(name,()->NativeData.put(row,"name",name.getText().toString())); String room="Whole job"; for(JSONObject candidate:jobRooms())if(NativeData.text(candidate,"id").equals(NativeData.text(row,"room_id"))){room=NativeData.title(candidate);for(JSONObject area:NativeData.rows(NativeData.array(candidate,"areas")))if(NativeData.text(area,"id").equals(NativeData.text(row,"area_id")))room=NativeData.text(area,"name");} activity.say(room+" · "+(Double.isFinite(amount(row))?money(amount(row)):"Quantity or price can be added later"));} final int remove=i;activity.destructive("Remove suggestion "+(i+1),()->{specs.remove(remove); if(proposal!=null&&NativeData.array(proposal,"specs")==specs){JSONArray kept=new JSONArray(); for(JSONObject clarification:NativeData.rows(NativeData.array(proposal,"clarifications"))){if(!clarification.isNull("spec_index")&&clarification.optInt("spec_index")==remove)continue; if(!clarification.isNull("spec_index")&&clarification.optInt("spec_index")>remove)NativeData.put(clarification,"spec_index",clarification.optInt("spec_index")-1); kept.put(clarification);}NativeData.put(proposal,"clarifications",kept);} refresh.run();});} }
    /**
     * The four long-text fields get multi-line input. Every keystroke writes the field and
     * persists.
     */
    void edit(String field,String label){EditText input=activity.input(label,NativeData.text(draft,field),false); if(Arrays.asList("scope","client_note","exclusions","terms").contains(field)){input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setMinLines(3);} MainActivity.changed(input,()->{NativeData.put(draft,field,input.getText().toString()); persist();});}
    /**
     * Compares against the resolved job id. "Choose job" is shown when nothing matches.
     */
    String jobTitle(){for(JSONObject job:activity.store.records("job"))if(NativeData.text(job,"id").equals(activity.store.resolve(NativeData.text(draft,"job_id"))))return NativeData.title(job);return "Choose job";}
    /**
     * Falls back from name to description to the catalog title, and finally to "Product".
     */
    String titleFor(JSONObject spec){if(!NativeData.text(spec,"name").isEmpty())return NativeData.text(spec,"name");if(!NativeData.text(spec,"description").isEmpty())return NativeData.text(spec,"description");for(JSONObject catalog:activity.store.records("catalog"))if(NativeData.text(catalog,"id").equals(NativeData.text(spec,"item_id")))return NativeData.title(catalog);return "Product";}
    /**
     * A negative line adds a header at the end, and any other value replaces the row at that
     * index. Setting the Save click listener after the dialog is shown stops AlertDialog's
     * automatic dismiss, so an empty name keeps the dialog open and shows an error.
     */
    void header(int line){EditText title=new EditText(activity); title.setHint("Section name"); title.setContentDescription("Section name"); if(line>=0)title.setText(NativeData.text(NativeData.array(draft,"specs").optJSONObject(line),"title")); AlertDialog.Builder dialog=new AlertDialog.Builder(activity).setTitle("Section header").setView(title).setPositiveButton("Save",null).setNegativeButton("Cancel",null); if(line>=0)dialog.setNeutralButton("Remove header",(alert,button)->{try{NativeData.array(draft,"specs").remove(line); persistNow(); show();}catch(Exception e){activity.error(e);}}); AlertDialog alert=dialog.create(); alert.setOnShowListener(ignored->alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(title.getText().toString().trim().isEmpty()){title.setError("Enter a section name");return;} try{JSONArray specs=NativeData.array(draft,"specs"); JSONObject header=NativeData.obj("kind","header","title",title.getText().toString().trim()); if(line<0)specs.put(header); else specs.put(line,header); NativeData.put(draft,"specs",specs); persistNow(); alert.dismiss(); show();}catch(Exception e){activity.error(e);} })); alert.show();}
    void products(){NativeEstimatePicker.products(this);}

    /**
     * Live room records for the resolved job come first. Snapshot rooms are appended only when
     * their id is not among the live ones, so rooms missing from the store still appear.
     */
    List<JSONObject> jobRooms(){List<JSONObject> out=new ArrayList<>(); for(JSONObject candidate:activity.store.records("room"))if(NativeData.text(candidate,"job_id").equals(activity.store.resolve(NativeData.text(draft,"job_id"))))out.add(candidate); Set<String> activeIds=new HashSet<>(); for(JSONObject room:out)activeIds.add(NativeData.text(room,"id")); for(JSONObject room:NativeData.rows(NativeData.array(draft,"rooms_snapshot")))if(!activeIds.contains(NativeData.text(room,"id")))out.add(room);return out;}
    /**
     * Custom rows and items not found in the catalog are never allowed. This is the same rule list
     * quantity accepts for rows that have an area_id.
     */
    boolean areaAllowed(JSONObject row){if(NativeData.text(row,"kind").equals("custom"))return false;for(JSONObject catalog:activity.store.records("catalog"))if(NativeData.text(catalog,"id").equals(NativeData.text(row,"item_id")))return Arrays.asList("floor","count","manual_quantity","equipment_days","room_fixed").contains(NativeData.text(catalog,"rule"));return false;}
    /**
     * The replacement discount is tried on a copy of the row, so a rejected value leaves the row
     * unchanged. The check runs only when the gross amount is known; with a missing quantity or
     * price the discount is stored unchecked.
     */
    void discount(JSONObject row){JSONObject current=NativeData.object(row,"discount"),params=NativeData.obj("type",current.optString("type","none"),"value",current.opt("value")==null?"0":current.opt("value")); JSONArray fields=new JSONArray().put(NativeData.obj("key","type","label","Discount type (percent or dollar amount)","type","choice","options",new JSONArray().put("none").put("percent").put("amount"))).put(NativeRoomEditor.formField("value","Discount value (% or dollars off entire item)","number")); activity.go(()->new NativeForm(activity,NativeData.obj("title","Item discount","fields",fields),params,v->{JSONObject replacement=NativeDiscount.normalized(NativeData.text(v,"type"),NativeData.text(v,"value"));JSONObject probe=NativeData.copy(row);NativeData.put(probe,"discount",replacement);double gross=grossAmount(row);if(Double.isFinite(gross)&&!Double.isFinite(NativeDiscount.amount(probe,gross)))throw new Exception("Discount cannot exceed the item total or apply to a credit. Enter missing quantities or prices first if needed.");NativeData.put(row,"discount",replacement);persistNow();}).show());}
    /**
     * "Move up" swaps the row with the one above it and does nothing at index 0. The details form
     * fills in count 1, days 1 and the catalog rate when the row lacks them. Saving rebuilds
     * params with only count, days, height and confirmed, and writes straight to the store instead
     * of calling persist. Choosing a room clears area_id and selects every wall, 0 to the number
     * of points minus 1. Each wall checkbox rebuilds the list without that wall, then adds it back
     * if checked.
     */
    void line(int line){JSONObject row=NativeData.array(draft,"specs").optJSONObject(line); activity.go(()->{activity.screen("Estimate item"); NativeEstimateFlow.explain(this,row); activity.button("Item discount",()->discount(row)); activity.quiet("Move or remove item",()->new AlertDialog.Builder(activity).setTitle(titleFor(row)).setItems(new String[]{"Move up","Remove item"},(alert,choice)->{JSONArray list=NativeData.array(draft,"specs"); if(choice==1){list.remove(line); persist(); activity.back();}else if(line>0){try{Object previous=list.opt(line-1); list.put(line-1,list.opt(line)); list.put(line,previous); persist(); activity.back();}catch(Exception e){activity.error(e);}}}).show()); activity.button("Edit name, description, price & quantity",()->{JSONObject params=NativeData.merged(row,NativeData.object(row,"params")); NativeData.put(params,"name",titleFor(row)); if(!params.has("count"))NativeData.put(params,"count","1"); if(!params.has("days"))NativeData.put(params,"days","1"); if(!row.has("rate_cents"))for(JSONObject catalog:activity.store.records("catalog"))if(NativeData.text(catalog,"id").equals(NativeData.text(row,"item_id")))NativeData.put(params,"rate_cents",catalog.opt("rate_cents")); JSONArray fields=new JSONArray().put(NativeRoomEditor.formField("name","Item name","text")).put(NativeRoomEditor.formField("description","Description","multiline")).put(NativeRoomEditor.formField("rate_cents","Price per unit","money")).put(NativeRoomEditor.formField("count","Quantity / count","number")).put(NativeRoomEditor.formField("days","Equipment days","number")).put(NativeRoomEditor.formField("height","Removal height (ft)","number")); for(JSONObject f:NativeData.rows(fields))if(Arrays.asList("rate_cents","count","days","height").contains(NativeData.text(f,"key")))NativeData.put(f,"keep_blank",true); if(NativeData.text(row,"kind").equals("custom")){for(JSONObject f:NativeData.rows(fields))if(NativeData.text(f,"key").equals("rate_cents"))NativeData.put(f,"allow_negative",true);fields.put(NativeRoomEditor.formField("unit","Quantity unit","text"));fields.put(NativeData.merged(NativeRoomEditor.formField("tax_override_cents","Entered line tax ($, optional)","money"),NativeData.obj("allow_negative",true,"optional_amount",true)));fields.put(NativeRoomEditor.formField("taxable","Apply estimate tax if no entered tax","bool"));} activity.go(()->new NativeForm(activity,NativeData.obj("title","Item details","fields",fields),params,v->{NativeData.put(row,"name",NativeData.text(v,"name"));NativeData.put(row,"description",NativeData.text(v,"description"));NativeData.put(row,"rate_cents",v.opt("rate_cents"));if(NativeData.text(row,"kind").equals("custom")){NativeData.put(row,"unit",NativeData.text(v,"unit"));NativeData.put(row,"taxable",v.optBoolean("taxable"));if(v.has("tax_override_cents"))NativeData.put(row,"tax_override_cents",v.opt("tax_override_cents"));else row.remove("tax_override_cents");}NativeData.put(row,"params",NativeData.obj("count",v.opt("count"),"days",v.opt("days"),"height",v.opt("height"),"confirmed",v.optBoolean("confirmed")));activity.store.draft(key,draft);}).show());});activity.button("Choose room",()->{List<JSONObject> choices=jobRooms(); new AlertDialog.Builder(activity).setTitle("Room").setItems(choices.stream().map(NativeData::title).toArray(String[]::new),(alert,which)->{NativeData.put(row,"room_id",NativeData.text(choices.get(which),"id")); row.remove("area_id"); JSONArray walls=new JSONArray(); for(int i=0;i<NativeData.array(choices.get(which),"points").length();i++)walls.put(i); NativeData.put(row,"walls",walls); persist(); activity.back();}).show();});for(JSONObject room:jobRooms())if(NativeData.text(room,"id").equals(NativeData.text(row,"room_id"))){activity.say(NativeData.title(room)); if(NativeData.array(room,"areas").length()>0&&areaAllowed(row)){List<JSONObject> areas=NativeData.rows(NativeData.array(room,"areas")); List<String> labels=new ArrayList<>(); labels.add("Whole floor plan"); for(JSONObject area:areas)labels.add(NativeData.text(area,"name")); activity.button("Choose named room",()->new AlertDialog.Builder(activity).setTitle("Named room").setItems(labels.toArray(new String[0]),(alert,selected)->{if(selected==0)row.remove("area_id");else NativeData.put(row,"area_id",NativeData.text(areas.get(selected-1),"id"));persist();activity.back();}).show());} for(int j=0;j<NativeData.array(room,"points").length();j++){CheckBox wall=new CheckBox(activity); wall.setText("Wall "+(j+1)); wall.setChecked(NativeData.contains(NativeData.array(row,"walls"),String.valueOf(j))); final int id=j; wall.setOnCheckedChangeListener((ignored,checked)->{JSONArray walls=new JSONArray(); for(int i=0;i<NativeData.array(row,"walls").length();i++)if(NativeData.array(row,"walls").optInt(i)!=id)walls.put(NativeData.array(row,"walls").optInt(i)); if(checked)walls.put(id); NativeData.put(row,"walls",walls); persist();}); activity.content.addView(wall);}} activity.say("Prices and descriptions affect this estimate only.");});}
    /**
     * Formats cents as US dollars, so 12345 becomes "$123.45" and NaN becomes "Not available".
     */
    static String money(double cents){return Double.isFinite(cents)?String.format(Locale.US,"$%.2f",cents/100):"Not available";}
    // Quantity from the catalog rule and the room's geometry; NaN when it cannot be worked out.
    double quantity(JSONObject row){if(NativeData.text(row,"kind").equals("header"))return 0; JSONObject catalog=null; for(JSONObject item:activity.store.records("catalog"))if(NativeData.text(item,"id").equals(NativeData.text(row,"item_id")))catalog=item; JSONObject room=null; for(JSONObject item:jobRooms())if(NativeData.text(item,"id").equals(NativeData.text(row,"room_id")))room=item; if(NativeData.text(row,"kind").equals("custom")){double q=NativeData.object(row,"params").has("count")?NativeData.object(row,"params").optDouble("count",Double.NaN):1;return q>0&&Double.isFinite(q)?BigDecimal.valueOf(q).setScale(4,RoundingMode.HALF_UP).doubleValue():Double.NaN;} if(catalog==null||(row.has("rate_cents")&&!Double.isFinite(row.optDouble("rate_cents",Double.NaN))))return Double.NaN; String rule=NativeData.text(catalog,"rule"); JSONObject params=NativeData.object(row,"params"); if(!NativeData.text(row,"area_id").isEmpty()){if(room==null||!Arrays.asList("floor","count","manual_quantity","equipment_days","room_fixed").contains(rule))return Double.NaN;boolean found=false;for(JSONObject area:NativeData.rows(NativeData.array(room,"areas")))if(NativeData.text(area,"id").equals(NativeData.text(row,"area_id")))found=true;if(!found)return Double.NaN;} double q; if(Arrays.asList("floor","wall","partial_wall","baseboard","route").contains(rule)){if(room==null)return Double.NaN;JSONObject shape=room;if(rule.equals("floor")&&!NativeData.text(row,"area_id").isEmpty()){JSONObject area=null;for(JSONObject item:NativeData.rows(NativeData.array(room,"areas")))if(NativeData.text(item,"id").equals(NativeData.text(row,"area_id")))area=item;if(area==null)return Double.NaN;shape=area;}double[][]points=NativeRoomEditor.points(shape);if(rule.equals("floor")){/* shoelace polygon area */double sum=0;for(int i=0;i<points.length;i++)sum+=points[i][0]*points[(i+1)%points.length][1]-points[(i+1)%points.length][0]*points[i][1];q=Math.abs(sum)/2;}else{JSONArray walls=NativeData.array(row,"walls");if(walls.length()==0)return Double.NaN;double length=0;for(int i=0;i<walls.length();i++){int wall=walls.optInt(i);if(wall<0||wall>=points.length)return Double.NaN;length+=Math.hypot(points[(wall+1)%points.length][0]-points[wall][0],points[(wall+1)%points.length][1]-points[wall][1]);}double height=rule.equals("partial_wall")?params.optDouble("height",0):room.optDouble("height",8);q=rule.equals("wall")||rule.equals("partial_wall")?length*height:length;for(JSONObject opening:NativeData.rows(NativeData.array(room,"openings")))if(NativeData.contains(walls,String.valueOf(opening.optInt("wall")))){if(rule.equals("wall")||rule.equals("partial_wall"))q-=opening.optDouble("width")*Math.max(0,Math.min(height,opening.optDouble("sill")+opening.optDouble("height"))-opening.optDouble("sill"));if(rule.equals("baseboard")&&opening.optDouble("sill")==0)q-=opening.optDouble("width");}}}else if(rule.startsWith("cabinet_")){if(room==null)return Double.NaN;q=0;for(JSONObject fixture:NativeData.rows(NativeData.array(room,"fixtures"))){String kind=NativeData.text(fixture,"kind");if(rule.equals("cabinet_all")&&kind.contains("cabinet")||rule.equals("cabinet_base")&&(kind.equals("base_cabinet")||kind.equals("island_cabinet"))||rule.equals("cabinet_upper")&&kind.equals("wall_cabinet")||rule.equals("cabinet_tall")&&kind.equals("tall_cabinet"))q+=fixture.optDouble("length");}}else if(Arrays.asList("count","manual_quantity","equipment_days").contains(rule)){q=params.has("count")?params.optDouble("count",0):1;if(rule.equals("equipment_days"))q*=params.has("days")?params.optDouble("days",0):1;}else{if(rule.equals("room_fixed")&&room==null)return Double.NaN;q=1;} if(NativeData.text(catalog,"pricing_basis").equals("purchase")){q*=1+catalog.optDouble("allowance_percent",0)/100;double package_size=catalog.optDouble("package_size");if(package_size>0)q=Math.ceil(q/package_size)*package_size;} return !Double.isFinite(q)||q<=0?Double.NaN:Math.round(q*10000)/10000.0;}
    /**
     * Applies the row's discount to the undiscounted total, and NaN passes through to
     * NativeDiscount unchanged.
     */
    double amount(JSONObject row){return NativeDiscount.amount(row,grossAmount(row));}
    /**
     * Headers count as 0, and an unknown quantity or rate gives NaN. For custom rows the exact
     * product is rounded half up to whole cents: 2.5 × 199 = 497.5 gives 498. Catalog rows round
     * q×rate and then apply the product's minimum_cents: 10 × 50 = 500 rises to 2500 when the
     * minimum is 2500. quantity returns floor rows as shoelace polygon area, and wall rows as
     * selected wall length times height less the openings.
     */
    double grossAmount(JSONObject row){if(NativeData.text(row,"kind").equals("header"))return 0;double q=quantity(row),rate=NativeEstimateFlow.rate(this,row);if(!Double.isFinite(q)||!Double.isFinite(rate))return Double.NaN;if(NativeData.text(row,"kind").equals("custom"))return BigDecimal.valueOf(q).multiply(BigDecimal.valueOf(rate)).setScale(0,RoundingMode.HALF_UP).doubleValue();return Math.max(Math.round(q*rate),NativeEstimateFlow.product(this,row).optDouble("minimum_cents",0));}
}
