/*
 * Holds one dashboard snapshot as plain mutable fields: four metric sections plus a share key,
 * with no logic beyond getters and setters. Each section type carries its own counters and a Rank,
 * and each Rank carries a Tips pair of texts. The section, Rank and Tips classes are non-static
 * inner classes. Outside code can only create them through an existing DashBoardEntity, for
 * example outer.new Rank(), and each one keeps a reference to that instance.
 */
package com.ralrano.modules;

public class DashBoardEntity {

	private LearSkill learner_skill_promotion;
	private LearActivity learner_activity_statistic;
	private AverageTaskCost average_task_cost;
	private AverageTaskCover average_task_cover;
	/**
	 * Plain string with no format rule applied here. Like every reference field in this class, it
	 * stays null until its setter is called.
	 */
	private String share_key;
	
	public String getShare_key() {
		return share_key;
	}
	public void setShare_key(String share_key){
		this.share_key=share_key;
	}
	public LearSkill getLearner_skill_promotion() {
		return learner_skill_promotion;
	}
	public void setLearner_skill_promotion(LearSkill learner_skill_promotion) {
		this.learner_skill_promotion = learner_skill_promotion;
	}
	public LearActivity getLearner_activity_statistic() {
		return learner_activity_statistic;
	}
	public void setLearner_activity_statistic(
			LearActivity learner_activity_statistic) {
		this.learner_activity_statistic = learner_activity_statistic;
	}
	public AverageTaskCost getAverage_task_cost() {
		return average_task_cost;
	}
	public void setAverage_task_cost(AverageTaskCost average_task_cost) {
		this.average_task_cost = average_task_cost;
	}
	public AverageTaskCover getAverage_task_cover() {
		return average_task_cover;
	}
	public void setAverage_task_cover(AverageTaskCover average_task_cover) {
		this.average_task_cover = average_task_cover;
	}



	/**
	 * Skill-promotion section. Here active_users_count is a String, while the activity and cover
	 * sections hold a field of the same name as an int, so callers must convert before comparing
	 * them.
	 */
	public class LearSkill {
		private Rank rank;
		private String active_users_count;
		private int finish_count;
		public int getFinish_count() {
			return finish_count;
		}
		public void setFinish_count(int finish_count) {
			this.finish_count = finish_count;
		}
		public String getActive_users_count() {
			return active_users_count;
		}
		public void setActive_users_count(String active_users_count) {
			this.active_users_count = active_users_count;
		}
		public Rank getRank() {
			return rank;
		}
		public void setRank(Rank rank) {
			this.rank = rank;
		}
		
	}
	
	/**
	 * Activity section, with its own active and hot user counts alongside the Rank shape used by
	 * every section.
	 */
	public class LearActivity {
		private Rank rank;
		private int active_users_count;
		private int hot_user_count;
		public int getHot_user_count() {
			return hot_user_count;
		}
		public void setHot_user_count(int hot_user_count) {
			this.hot_user_count = hot_user_count;
		}
		public int getActive_users_count() {
			return active_users_count;
		}
		public void setActive_users_count(int active_users_count) {
			this.active_users_count = active_users_count;
		}
		public Rank getRank() {
			return rank;
		}
		public void setRank(Rank rank) {
			this.rank = rank;
		}
		
		
	}
	
	/**
	 * Cost section. Both the statistic and the cost are whole numbers, so any fractional value
	 * must be rounded before it is set.
	 */
	public class AverageTaskCost {
		private Rank rank;
		private int statistic;
		private int cost;
		public Rank getRank() {
			return rank;
		}
		public void setRank(Rank rank) {
			this.rank = rank;
		}
		public int getCost() {
			return cost;
		}
		public void setCost(int cost) {
			this.cost = cost;
		}
		public int getStatistic() {
			return statistic;
		}
		public void setStatistic(int statistic) {
			this.statistic = statistic;
		}
		
	}
	
	public class AverageTaskCover{
		private Rank rank;
		private int statistic;
		private int active_users_count;
		public int getActive_users_count() {
			return active_users_count;
		}
		public void setActive_users_count(int active_users_count) {
			this.active_users_count = active_users_count;
		}
		public int getStatistic() {
			return statistic;
		}
		public void setStatistic(int statistic) {
			this.statistic = statistic;
		}
		public Rank getRank() {
			return rank;
		}
		public void setRank(Rank rank) {
			this.rank = rank;
		}
		
	}

	/**
	 * Placement record used by all four sections. my_rank and total are ints, and only avg is a
	 * float; tips stays null unless it is set.
	 */
	public class Rank{
		private int my_rank;
		private int total;
		private float avg;
		private Tips tips;
		public Tips getTips() {
			return tips;
		}
		public void setTips(Tips tips) {
			this.tips = tips;
		}
		public int getMy_rank() {
			return my_rank;
		}
		public void setMy_rank(int my_rank) {
			this.my_rank = my_rank;
		}
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
		public float getAvg() {
			return avg;
		}
		public void setAvg(float avg) {
			this.avg = avg;
		}
		

		
	}
	
	/**
	 * Two separate texts, cn and en. Neither one is filled in from the other, so each must be set
	 * on its own.
	 */
	public class Tips {
		private String cn;
		private String en;
		public String getCn() {
			return cn;
		}
		public void setCn(String cn) {
			this.cn = cn;
		}
		public String getEn() {
			return en;
		}
		public void setEn(String en) {
			this.en = en;
		}
		
		

	}
}
