/*
 * Turns a history module code and a status code into three things for a history list screen. It
 * builds the detail request URL on the AppConfig.getHostV3() host, sends a count to the matching
 * counter on a HistoryStatusIf, and sets the empty-list message on a TextView. All three methods
 * branch on the same module and status pairs from the nested Model and Feature constants. A pair
 * that a module does not list gives null from getHttpUrl and does nothing in the other two
 * methods. The string keys and type codes in between are shared constants, and one eagerly built
 * instance with no mutable state is reached through getInstance.
 */
package com.ralrano.model.admin.history;

import android.widget.TextView;

import com.ralrano.oem.controller.AppConfig;

import ralrano.core.R;

/**
 * 历史模式显示逻辑处理工具类
 *
 */
public class HistoryUtils {

    /**
     * 七个模块
     */
    public interface Model{
        /**
         * Module codes run from 0 to 6 with no gaps. Each method in this class takes one of them
         * as its model argument and compares it with ==, so a value outside this set is never
         * matched.
         */
        public static final int MOBILETASK = 0;
        public static final int COURSE = 1;
        public static final int NOTICE = 2;
        public static final int SURVEY = 3;
        public static final int EXAM = 4;
        public static final int LIGHTAPP = 5;
        public static final int MIXED = 6;
    }

    /**
     * 各模块的状态
     */
    public interface Feature {
        /**
         * Status codes are compared one by one, and each module accepts only its own subset. For
         * example, HASREAD and UNREAD are handled only for NOTICE and LIGHTAPP, and SUBMIT and
         * UNSUBMIT only for SURVEY.
         */
        public static final int FINISH = 0;
        public static final int EXPIRE = 1;
        public static final int UNFINISH = 2;
        public static final int UNFETCH = 3;
        public static final int ONGOING = 4;
        public static final int UNSTART = 5;
        public static final int HASREAD = 6;
        public static final int UNREAD = 7;
        public static final int SUBMIT = 8;
        public static final int UNSUBMIT = 9;
        /**
         * PASSED and UNPASS are 16 and 17, not 10 and 11, so the codes are not a contiguous range.
         * Callers must compare against these names and must not loop from 0 to a maximum.
         */
        public static final int PASSED = 16;
        public static final int UNPASS = 17;
    }

    /**
     * 模块title的显示
     */
    public static final String MODEL = "model";

    /**
     * 各模块的某种状态的显示
     */
    public static final String FEATURE = "feature";

    /**
     * Survey review key strings. They are plain constants and nothing in this class reads them.
     */
    public static final String SURVEY_REVIEW_TASK_ID="survey_review_task_id";
    public static final String SURVEY_REVIEW_ID="survey_review_id";
    public static final String SURVEY_ID ="survey_id";

    /**
     * Exam review key strings, used alongside TYPE_EXAM_REVIEW below.
     */
    public static final String EXAM_REVIEW_ID ="exam_review_id";
    public static final String EXAM_ID ="exam_id";

    /**
     * Key strings for mixed-mode items and review paging. REVIEW_TYPE_CODE is paired with the
     * TYPE_EXAM_REVIEW and TYPE_SURVEY_REVIEW values.
     */
    public static final String MIXED_ITEMS_JSON = "mixed_item_json";
    public static final String REVIEW_QUES_INDEX = "review_ques_index";
    public static final String REVIEW_ROOT_DATA = "review_root_data";
    /**
     * The stored key text is spelled differently from the constant name. Any code that reads or
     * writes it must go through this constant and not retype the string.
     */
    public static final String REVIEW_TYPE_CODE = "reivew_type_code";

    /**
     * Review type codes, 0 for exam and 1 for survey. They are separate from the Model codes,
     * where EXAM is 4 and SURVEY is 3, so the two sets must not be mixed.
     */
    public static final int TYPE_EXAM_REVIEW = 0;
    public static final int TYPE_SURVEY_REVIEW = 1;
    /**
     * Flag key for a page opened from the review pager.
     */
    public static final String FROM_REVIEW_PAGER = "from_review_pager";

    /**
     * Flag key for a page opened from mixed mode.
     */
    public static final String FROM_MIXED = "from_mixed";
    // APP内混合模式列表item的标题及创建人
    public static final String MIXED_ITEM_TITLE = "mixed_item_title";
    /**
     * Key for the creator of a mixed-mode list item, paired with MIXED_ITEM_TITLE above.
     */
    public static final String MIXED_ITEM_CREATOR = "mixed_item_creator";

    /**
     * Key strings for a survey task id and a detail item id.
     */
    public static final String SURVEY_TASKID = "survey_task_id";
    public static final String DETAIL_ID = "detail_id";

    /**
     * Key string for a detail item status.
     */
    public static final String DETAIL_STATUS = "detail_status";

    /**
     * Created when the class loads, so getInstance always returns this same object and never needs
     * a null check or a lock.
     */
    private static HistoryUtils instance = new HistoryUtils();

    /**
     * The private constructor keeps other code from making a second instance.
     */
    private HistoryUtils (){

    }

    /**
     * Returns the shared instance. It holds no per-call state, so one instance can serve every
     * caller.
     */
    public static HistoryUtils getInstance (){
        return instance;
    }

    /**
     * Every returned URL has the same path with task_id set to the detail id; only the type and
     * status query values differ by pair. For example, COURSE with ONGOING and detail id 42 gives
     * getHostV3() + "notification/task/process/detail/new/?task_id=42&type=0&status=2".
     */
    public String getHttpUrl(int model, int feature, HistoryStatusIf statusIf) {
        // statusIf may be null. Then the id stays empty and isExpired stays false, so an UNFETCH
        // request takes the non-expired branch.
        String detailId = "";
        if (statusIf != null) {
            detailId = statusIf.getDetailId();
        }

        boolean isExpired = false;
        if (statusIf != null) {
            isExpired = statusIf.isExpired();
        }

        // Mobile tasks accept FINISH, EXPIRE, UNFINISH and UNFETCH. Any other status skips the
        // whole chain and reaches the null return at the end.
        if (model == Model.MOBILETASK) {
            if (feature == Feature.FINISH) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=3";
            }
            if (feature == Feature.EXPIRE) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
            }
            if (feature == Feature.UNFINISH) {
                // UNFINISH puts two status parameters, 1 and 2, into the same query. The exam,
                // survey, notice and light app branches build that query string the same way.
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=1&status=2";
            }
            // UNFETCH always switches to type=1. Its status is 3 when statusIf reports the item
            // expired and 256 otherwise, and every module branch repeats this same choice.
            if (feature == Feature.UNFETCH) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=3";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=256";
                }
            }
        } else if (model == Model.COURSE) {
            // Courses split the unfinished case into ONGOING (status=2) and UNSTART (status=1),
            // where mobile tasks use a single UNFINISH.
            if (feature == Feature.FINISH) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=3";
            }
            if (feature == Feature.EXPIRE) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
            }
            if (feature == Feature.ONGOING) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=2";
            }
            if (feature == Feature.UNSTART) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=1";
            }
            if (feature == Feature.UNFETCH) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=3";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=256";
                }
            }
        } else if (model == Model.NOTICE) {
            // Notices use HASREAD and UNREAD. An expired unread notice asks for status=4, the same
            // query as EXPIRE, and a current one asks for statuses 1 and 2.
            if (feature == Feature.HASREAD) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=3";
            }
            if (feature == Feature.UNREAD) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=1&status=2";
                }
            }
            if (feature == Feature.EXPIRE) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
            }
            if (feature == Feature.UNFETCH) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=3";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=256";
                }
            }
        } else if (model == Model.SURVEY) {
            // Surveys map SUBMIT to status=3 and UNSUBMIT to statuses 1 and 2, the same values
            // other modules use for finished and unfinished.
            if (feature == Feature.SUBMIT) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=3";
            }
            if (feature == Feature.UNSUBMIT) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=1&status=2";
            }
            if (feature == Feature.EXPIRE) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
            }
            if (feature == Feature.UNFETCH) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=3";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=256";
                }
            }
        } else if (model == Model.EXAM) {
            // Exam results are the only queries with type=2. PASSED sends status=1 and UNPASS
            // sends status=0.
            if (feature == Feature.PASSED) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=2&status=1";
            }
            if (feature == Feature.UNPASS) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=2&status=0";
            }
            if (feature == Feature.UNFINISH) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=1&status=2";
            }
            if (feature == Feature.EXPIRE) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
            }
            if (feature == Feature.UNFETCH) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=3";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=256";
                }
            }
        } else if (model == Model.LIGHTAPP) {
            // Light apps use the same four statuses and the same URLs as notices.
            if (feature == Feature.HASREAD) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=3";
            }
            if (feature == Feature.UNREAD) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=1&status=2";
                }
            }
            if (feature == Feature.EXPIRE) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
            }
            if (feature == Feature.UNFETCH) {
                if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=3";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=256";
                }
            }
        } else if (model == Model.MIXED) {
        	// Mixed items use the course statuses except UNFINISH, with the same status values as
        	// courses.
        	if (feature == Feature.FINISH) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=3";
            }
        	if (feature == Feature.ONGOING) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=2";
            }
        	if (feature == Feature.UNSTART) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=1";
            }
        	if (feature == Feature.EXPIRE) {
                return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=0&status=4";
            }
        	if (feature == Feature.UNFETCH) {
        		if (isExpired) {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=3";
                } else {
                    return AppConfig.getHostV3()+ "notification/task/process/detail/new/?task_id=" + detailId + "&type=1&status=256";
                }
            }
        }
        // Reached for any unknown module or for a status the module does not list, so callers must
        // check for null before requesting the URL.
        return null;
    }

    /**
     * Sends count to exactly one callback chosen by the pair. The callback is keyed by status, not
     * module, so EXPIRE reaches expireCountCallback for every module that accepts it. A null
     * statusIf or an unlisted pair drops the count with no call and no error.
     */
    public void setModelCountCallback(int count, int model, int feature, HistoryStatusIf statusIf) {
        if (statusIf != null) {
            if (model == Model.MOBILETASK) {
                if (feature == Feature.FINISH) {
                    statusIf.finishCountCallback(count);
                } else if (feature == Feature.EXPIRE) {
                    statusIf.expireCountCallback(count);
                } else if (feature == Feature.UNFINISH) {
                    // Mobile tasks report UNFINISH through unFinishCountCallback. Exams use the
                    // same callback for their UNFINISH count.
                    statusIf.unFinishCountCallback(count);
                } else if (feature == Feature.UNFETCH) {
                    statusIf.unFetchCountCallback(count);
                }
            } else if (model == Model.COURSE) {
                if (feature == Feature.FINISH) {
                    statusIf.finishCountCallback(count);
                } else if (feature == Feature.EXPIRE) {
                    statusIf.expireCountCallback(count);
                } else if (feature == Feature.ONGOING) {
                    // Courses and mixed items are the only modules that call onGoingCountCallback
                    // and unStartCountCallback.
                    statusIf.onGoingCountCallback(count);
                } else if (feature == Feature.UNSTART) {
                    statusIf.unStartCountCallback(count);
                } else if (feature == Feature.UNFETCH) {
                    statusIf.unFetchCountCallback(count);
                }
            } else if (model == Model.NOTICE) {
                if (feature == Feature.HASREAD) {
                    // Notices and light apps share hasReadCountCallback and unReadCountCallback,
                    // so one listener cannot tell which of the two modules a count came from.
                    statusIf.hasReadCountCallback(count);
                } else if (feature == Feature.UNREAD) {
                    statusIf.unReadCountCallback(count);
                } else if (feature == Feature.EXPIRE) {
                    statusIf.expireCountCallback(count);
                } else if (feature == Feature.UNFETCH) {
                    statusIf.unFetchCountCallback(count);
                }
            } else if (model == Model.SURVEY) {
                if (feature == Feature.SUBMIT) {
                    // Only surveys reach submitCountCallback and unSubmitCountCallback.
                    statusIf.submitCountCallback(count);
                } else if (feature == Feature.UNSUBMIT) {
                    statusIf.unSubmitCountCallback(count);
                } else if (feature == Feature.EXPIRE) {
                    statusIf.expireCountCallback(count);
                } else if (feature == Feature.UNFETCH) {
                    statusIf.unFetchCountCallback(count);
                }
            } else if (model == Model.EXAM) {
                if (feature == Feature.PASSED) {
                    // Only exams reach passedCountCallback and unPassCountCallback.
                    statusIf.passedCountCallback(count);
                } else if (feature == Feature.UNPASS) {
                    statusIf.unPassCountCallback(count);
                } else if (feature == Feature.UNFINISH) {
                    statusIf.unFinishCountCallback(count);
                } else if (feature == Feature.EXPIRE) {
                    statusIf.expireCountCallback(count);
                } else if (feature == Feature.UNFETCH) {
                    statusIf.unFetchCountCallback(count);
                }
            } else if (model == Model.LIGHTAPP) {
                if (feature == Feature.HASREAD) {
                    statusIf.hasReadCountCallback(count);
                } else if (feature == Feature.UNREAD) {
                    statusIf.unReadCountCallback(count);
                } else if (feature == Feature.EXPIRE) {
                    statusIf.expireCountCallback(count);
                } else if (feature == Feature.UNFETCH) {
                    statusIf.unFetchCountCallback(count);
                }
            } else if (model == Model.MIXED) {
            	// Mixed items take the course callbacks but leave out UNFINISH, matching the URL
            	// table above.
            	if (feature == Feature.FINISH) {
                    statusIf.finishCountCallback(count);
                }  else if (feature == Feature.ONGOING) {
                    statusIf.onGoingCountCallback(count);
                } else if (feature == Feature.UNSTART) {
                    statusIf.unStartCountCallback(count);
                } else if (feature == Feature.EXPIRE) {
                    statusIf.expireCountCallback(count);
                } else if (feature == Feature.UNFETCH) {
                    statusIf.unFetchCountCallback(count);
                }
            }
        }
    }

    // 根据模块和状态设置emptyView的文字
    public void setEmptyViewText(TextView emptyView, int model, int feature) {
        // emptyView is used without a null check, so it must not be null. When the pair is not
        // listed, setText is never called and the view keeps whatever text it already had. The
        // message resources are shared across modules, so EXPIRE shows the same text everywhere.
        if (model == Model.MOBILETASK) {
            if (feature == Feature.FINISH) {
                emptyView.setText(R.string.super_history_finish_empty);
            } else if (feature == Feature.EXPIRE) {
                emptyView.setText(R.string.super_history_expire_empty);
            } else if (feature == Feature.UNFINISH) {
                emptyView.setText(R.string.super_history_unfinish_empty);
            } else if (feature == Feature.UNFETCH) {
                // UNFETCH shows the same unfetch message in every module. This matches the URL
                // table, where UNFETCH follows the same rule in every module.
                emptyView.setText(R.string.super_history_unfetch_empty);
            }
        } else if (model == Model.COURSE) {
            if (feature == Feature.FINISH) {
                emptyView.setText(R.string.super_history_finish_empty);
            } else if (feature == Feature.EXPIRE) {
                emptyView.setText(R.string.super_history_expire_empty);
            } else if (feature == Feature.ONGOING) {
                // ONGOING and UNSTART each have their own messages, used only by courses and mixed
                // items.
                emptyView.setText(R.string.super_history_ongoing_empty);
            } else if (feature == Feature.UNSTART) {
                emptyView.setText(R.string.super_history_unstart_empty);
            } else if (feature == Feature.UNFETCH) {
                emptyView.setText(R.string.super_history_unfetch_empty);
            }
        } else if (model == Model.NOTICE) {
            if (feature == Feature.HASREAD) {
                // Notices and light apps show the same read and unread messages.
                emptyView.setText(R.string.super_history_hasread_empty);
            } else if (feature == Feature.UNREAD) {
                emptyView.setText(R.string.super_history_unread_empty);
            } else if (feature == Feature.EXPIRE) {
                emptyView.setText(R.string.super_history_expire_empty);
            } else if (feature == Feature.UNFETCH) {
                emptyView.setText(R.string.super_history_unfetch_empty);
            }
        } else if (model == Model.SURVEY) {
            if (feature == Feature.SUBMIT) {
                // Surveys use separate has-submitted and not-submitted messages rather than the
                // finish and unfinish ones.
                emptyView.setText(R.string.super_history_hassubmit_empty);
            } else if (feature == Feature.UNSUBMIT) {
                emptyView.setText(R.string.super_history_notsubmit_empty);
            } else if (feature == Feature.EXPIRE) {
                emptyView.setText(R.string.super_history_expire_empty);
            } else if (feature == Feature.UNFETCH) {
                emptyView.setText(R.string.super_history_unfetch_empty);
            }
        } else if (model == Model.EXAM) {
            if (feature == Feature.PASSED) {
                // Exams show pass and unpass messages, and UNFINISH reuses the mobile task
                // unfinish message.
                emptyView.setText(R.string.super_history_pass_empty);
            } else if (feature == Feature.UNPASS) {
                emptyView.setText(R.string.super_history_unpass_empty);
            } else if (feature == Feature.UNFINISH) {
                emptyView.setText(R.string.super_history_unfinish_empty);
            }  else if (feature == Feature.EXPIRE) {
                emptyView.setText(R.string.super_history_expire_empty);
            }   else if (feature == Feature.UNFETCH) {
                emptyView.setText(R.string.super_history_unfetch_empty);
            }
        } else if (model == Model.LIGHTAPP) {
            if (feature == Feature.HASREAD) {
                emptyView.setText(R.string.super_history_hasread_empty);
            } else if (feature == Feature.UNREAD) {
                emptyView.setText(R.string.super_history_unread_empty);
            } else if (feature == Feature.EXPIRE) {
                emptyView.setText(R.string.super_history_expire_empty);
            } else if (feature == Feature.UNFETCH) {
                emptyView.setText(R.string.super_history_unfetch_empty);
            }
        } else if (model == Model.MIXED) {
        	// Mixed items show the same messages as courses for the five statuses they accept.
        	if (feature == Feature.FINISH) {
                emptyView.setText(R.string.super_history_finish_empty);
            } else if (feature == Feature.ONGOING) {
                emptyView.setText(R.string.super_history_ongoing_empty);
            } else if (feature == Feature.UNSTART) {
                emptyView.setText(R.string.super_history_unstart_empty);
            } else if (feature == Feature.EXPIRE) {
                emptyView.setText(R.string.super_history_expire_empty);
            } else if (feature == Feature.UNFETCH) {
                emptyView.setText(R.string.super_history_unfetch_empty);
            }
        }
    }

}
