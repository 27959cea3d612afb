/*
 * Links survey answers to display string ids through a fixed table keyed by answer id, and filters
 * a spec's answers in two stages. getSelectedAnswers keeps answers with a known type.
 * getValidAnswers narrows those to the answers that also have a string id. isFullySelected
 * compares the sizes of the two lists.
 */
package com.renmelia.consumer.utils;

import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.SurveySpec;
import com.renmelia.consumer.entities.SurveySpec.Answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyAnswerUtils {

  /**
   * Filled once in the static block; any id outside this table is treated as having no string.
   */
  private static final Map<String, Integer> answerStringIds = new HashMap<String, Integer>();

  static {
    answerStringIds.put("etaTooHigh", R.string.survey_eta_too_long);

    answerStringIds.put("wantedDifferentService", R.string.survey_cancel_wanted_different_service);
    answerStringIds.put("noLongerNeedHailo", R.string.survey_cancel_no_longer_needed_hailo);
    answerStringIds.put("usedAnotherApp", R.string.survey_cancel_used_another_app);
    answerStringIds.put("foundTaxiOnStreet", R.string.survey_cancel_found_taxi_on_street);
    answerStringIds.put("myPlansChanged", R.string.survey_cancel_my_plans_changed);
    answerStringIds.put("forgotAboutIt", R.string.survey_cancel_i_forgot_about_it);
    answerStringIds.put("alreadyGotAnotherTaxi", R.string.survey_cancel_i_already_got_another_taxi);
    answerStringIds.put("didntReceiveConfirmation", R.string.survey_cancel_i_didnt_receive_confirmation);
    answerStringIds.put("driverIsLate", R.string.survey_cancel_driver_is_late);
    answerStringIds.put("unableToContactDriver", R.string.survey_cancel_unable_to_contact_driver);
    answerStringIds.put("driverRequested", R.string.survey_cancel_driver_requested);
    answerStringIds.put("carNotMoving", R.string.survey_cancel_car_not_moving);
    answerStringIds.put("tookTooLong", R.string.survey_cancel_took_too_long);
    answerStringIds.put("hailedByMistake", R.string.survey_cancel_hailed_by_mistake);
    answerStringIds.put("neededToChangeInfo", R.string.survey_cancel_needed_to_change_information);
    answerStringIds.put("thoughtItWasntWorking", R.string.survey_cancel_thought_it_wasnt_working);
    answerStringIds.put("decidedToUseAnotherApp", R.string.survey_cancel_decided_to_use_another_app);

    answerStringIds.put("other", R.string.survey_cancel_other);
  }

  public static int getAnswerStringId(Answer answer) {
    // Returns -1 for a null answer, an answer without an id, or an id missing from the table.
    return ((answer != null) && answer.hasId() && answerStringIds.containsKey(answer.getId())) ? answerStringIds.get(answer.getId()) : -1;
  }

  public static List<Answer> getValidAnswers(SurveySpec spec) {
    List<Answer> result = new ArrayList<Answer>();
    List<Answer> selectedAnswers = getSelectedAnswers(spec);
    if (selectedAnswers != null) {
      for (Answer answer : selectedAnswers) {
        if (getAnswerStringId(answer) != -1) {
          result.add(answer);
        }
      }
    }
    return result;
  }

  public static List<Answer> getSelectedAnswers(SurveySpec spec) {
    List<Answer> result = new ArrayList<Answer>();
    // A null spec or a null answer list gives an empty list, never null.
    List<Answer> answers = spec == null ? null : spec.getAnswers();
    if (answers != null) {
      for (Answer answer : answers) {
        if (answer.hasKnownType()) {
          result.add(answer);
        }
      }
    }
    return result;
  }

  public static boolean isFullySelected(SurveySpec spec) {
    List<Answer> selectedAnswers = getSelectedAnswers(spec);
    List<Answer> answers = getValidAnswers(spec);
    // True only when at least one answer has a known type and every such answer also has a string
    // id. With 3 known-type answers of which 2 have ids, 3 != 2 gives false; an empty or null spec
    // also gives false.
    return (selectedAnswers != null && !selectedAnswers.isEmpty()) && (answers != null && !answers.isEmpty()) && (selectedAnswers.size() == answers.size());
  }

}
