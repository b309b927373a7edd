/*
 * Selects income-statement rows from a list of DynamicObjects. Each constant pairs a SybEnum, a
 * row index, a match mode and a localized report item name. Rows are picked by their sbbid field
 * and by testing reportitem.name.zh_CN against that name, either exactly or as a substring. Most
 * constants use the shared public matchData. The income and cost constants override it with a
 * per-sbbid fallback chain built on the protected overload, which combines several names into one
 * predicate.
 */
package kd.taxc.tctrc.common.checkup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;

public enum SybRowDataMatchEnum {

	QZZYYWSR(SybEnum.QZZYYWSR,1,"contains",new MultiLangEnumBridge("营业收入","SybRowDataMatchEnum_0","taxc-tctrc-common")){
		@Override
		public List<DynamicObject> matchData(List<DynamicObject> dataCollection, List<String> sbbIds) {
			 List<DynamicObject> result = new ArrayList<>(16);
			 String matchValue1 = new MultiLangEnumBridge("利息收入","SybRowDataMatchEnum_2","taxc-tctrc-common").getDescription();
			 String matchValue2 = new MultiLangEnumBridge("已赚保费","SybRowDataMatchEnum_3","taxc-tctrc-common").getDescription();
			 String matchValue3 = new MultiLangEnumBridge("手续费及佣金收入","SybRowDataMatchEnum_4","taxc-tctrc-common").getDescription();
			 String matchValue4 = new MultiLangEnumBridge("其他业务收入","SybRowDataMatchEnum_5","taxc-tctrc-common").getDescription();
			 for (String sbbId : sbbIds) {
				 List<DynamicObject> dataList = null;
				 /** 按匹配顺序判断：先匹配营业收入，无结果时匹配主营业务收入，仍无结果时匹配其他收入项 */
				 if (dataCollection.stream().anyMatch(p -> sbbId.equals(p.getString("sbbid")) && p.getString("reportitem.name.zh_CN").contains(this.getMatchValue().getDescription()))) {
					 dataList = this.matchData(dataCollection, sbbId, this.getCondition(), this.getMatchValue().getDescription(), matchValue1, matchValue2, matchValue3, matchValue4);
				 }
				 // Reached when the first tier was skipped or matched nothing; isEmpty covers both
				 // the null and the empty list.
				 if (CollectionUtils.isEmpty(dataList)) {
					 String matchValue = new MultiLangEnumBridge("主营业务收入","SybRowDataMatchEnum_1","taxc-tctrc-common").getDescription();
					 dataList = this.matchData(dataCollection, sbbId, this.getCondition(), matchValue);
				 }
				 // Last tier: the four other income names only, without the main name.
				 if (CollectionUtils.isEmpty(dataList)) {
					 dataList = this.matchData(dataCollection, sbbId, this.getCondition(), matchValue1, matchValue2, matchValue3, matchValue4);
				 }
				 // Rows are appended in sbbIds order, so an sbbid listed twice adds its rows
				 // twice, and an sbbid with no match adds nothing.
				 if (!CollectionUtils.isEmpty(dataList)) {
					 result.addAll(dataList);
				 }
			 }
			 return result;
		}
	},
	/**
	 * Constants without a body use the base matchData with their own name and mode.
	 */
	QZQTYWSR(SybEnum.QZQTYWSR,2,"contains",new MultiLangEnumBridge("营业外收入","SybRowDataMatchEnum_6","taxc-tctrc-common")),
	QZZYYWCB(SybEnum.QZZYYWCB,4,"contains",new MultiLangEnumBridge("营业成本","SybRowDataMatchEnum_7","taxc-tctrc-common")){
		@Override
		public List<DynamicObject> matchData(List<DynamicObject> dataCollection, List<String> sbbIds) {
			 List<DynamicObject> result = new ArrayList<>(16);
			 String matchValue1 = new MultiLangEnumBridge("利息支出","SybRowDataMatchEnum_9","taxc-tctrc-common").getDescription();
			 String matchValue2 = new MultiLangEnumBridge("手续费及佣金支出","SybRowDataMatchEnum_10","taxc-tctrc-common").getDescription();
			 String matchValue3 = new MultiLangEnumBridge("其他业务成本","SybRowDataMatchEnum_11","taxc-tctrc-common").getDescription();
			 for (String sbbId : sbbIds) {
				 List<DynamicObject> dataList = null;
				 /** 按匹配顺序判断：先匹配营业成本，无结果时匹配主营业务成本，仍无结果时匹配其他成本项 */
				 if (dataCollection.stream().anyMatch(p -> sbbId.equals(p.getString("sbbid")) && p.getString("reportitem.name.zh_CN").contains(this.getMatchValue().getDescription()))) {
					 dataList = this.matchData(dataCollection, sbbId, this.getCondition(), this.getMatchValue().getDescription(), matchValue1, matchValue2, matchValue3);
				 }
				 if (CollectionUtils.isEmpty(dataList)) {
					 String matchValue = new MultiLangEnumBridge("主营业务成本","SybRowDataMatchEnum_8","taxc-tctrc-common").getDescription();
					 dataList = this.matchData(dataCollection, sbbId, this.getCondition(), matchValue);
				 }
				 if (CollectionUtils.isEmpty(dataList)) {
					 dataList = this.matchData(dataCollection, sbbId, this.getCondition(), matchValue1, matchValue2, matchValue3);
				 }
				 if (!CollectionUtils.isEmpty(dataList)) {
					 result.addAll(dataList);
				 }
			 }
			 return result;
		}
	},
	QZQTYWCB(SybEnum.QZQTYWCB,5,"contains",new MultiLangEnumBridge("营业外支出","SybRowDataMatchEnum_12","taxc-tctrc-common")),
	/**
	 * With equals, the item name must match the whole localized text, not just contain it.
	 */
	QZXSFY(SybEnum.QZXSFY,7,"equals",new MultiLangEnumBridge("销售费用","SybRowDataMatchEnum_13","taxc-tctrc-common")),
	QZGLFY(SybEnum.QZGLFY,8,"equals",new MultiLangEnumBridge("管理费用","SybRowDataMatchEnum_14","taxc-tctrc-common")),
	QZYFFY(SybEnum.QZYFFY,9,"equals",new MultiLangEnumBridge("研发费用","SybRowDataMatchEnum_15","taxc-tctrc-common")),
	QZCWFY(SybEnum.QZCWFY,10,"equals",new MultiLangEnumBridge("财务费用","SybRowDataMatchEnum_16","taxc-tctrc-common")),
	TZSY(SybEnum.TZSY,11,"equals",new MultiLangEnumBridge("投资收益（损失以“-”号填列）","SybRowDataMatchEnum_17","taxc-tctrc-common")),
	SQLRZH(SybEnum.SQLRZH,12,"contains",new MultiLangEnumBridge("利润总额","SybRowDataMatchEnum_18","taxc-tctrc-common")),
	SDSFY(SybEnum.SDSFY,13,"contains",new MultiLangEnumBridge("所得税费用","SybRowDataMatchEnum_19","taxc-tctrc-common")),
	JLR(SybEnum.JLR,14,"contains",new MultiLangEnumBridge("净利润（净亏损以“-”号填列）","SybRowDataMatchEnum_20","taxc-tctrc-common"));

	private SybEnum sybEnum;

	/**
	 * The row numbers given by the constants are 1, 2, 4, 5 and 7 to 14.
	 */
	private Integer rowIndex;

	/**
	 * Only equals and contains are recognized by either matchData.
	 */
	private String condition;

	private MultiLangEnumBridge matchValue;

	SybRowDataMatchEnum(SybEnum sybEnum,Integer rowIndex,String condition,MultiLangEnumBridge matchValue){
			this.sybEnum = sybEnum;
			this.rowIndex = rowIndex;
			this.condition = condition;
			this.matchValue = matchValue;
	}

	/**
	 * Filters the whole collection in one pass for rows whose sbbid is in sbbIds, keeping the
	 * collection's order. Any other condition value returns an empty list.
	 */
	public List<DynamicObject> matchData(List<DynamicObject> dataCollection,List<String> sbbIds) {
			List<DynamicObject> result;
			if("equals".equals(condition)) {
				result = dataCollection.stream().filter(p -> sbbIds.contains(p.getString("sbbid")) && matchValue.getDescription().equals(p.getString("reportitem.name.zh_CN"))).collect(Collectors.toList());
			}else if("contains".equals(condition)) {
				result = dataCollection.stream().filter(p -> sbbIds.contains(p.getString("sbbid")) && p.getString("reportitem.name.zh_CN").contains(matchValue.getDescription())).collect(Collectors.toList());
			}
			else {
				result = new ArrayList<DynamicObject>(0);
			}
			return result;
	}

	/**
	 * Each name adds an OR branch, and the sbbid test is then ANDed on. With contains and names A
	 * and B, the filter is (name contains A or name contains B) and sbbid equals sbbId.
	 */
	protected List<DynamicObject> matchData(List<DynamicObject> dataCollection, String sbbId, String condition, String... matchValues) {
			Predicate<DynamicObject> predicate = null;
			if ("equals".equals(condition)) {
				for (String matchValue : matchValues) {
					predicate = predicate == null ? p -> matchValue.equals(p.getString("reportitem.name.zh_CN")) : predicate.or(p -> matchValue.equals(p.getString("reportitem.name.zh_CN")));
				}
			} else if ("contains".equals(condition)) {
				for (String matchValue : matchValues) {
					predicate = predicate == null ? p -> p.getString("reportitem.name.zh_CN").contains(matchValue) : predicate.or(p -> p.getString("reportitem.name.zh_CN").contains(matchValue));
				}
			}
			// When no name predicate was built, as with no match values or an unrecognized
			// condition, only the sbbid test remains and every row of that sbbid is returned.
			predicate = predicate == null ? p -> sbbId.equals(p.getString("sbbid")) : predicate.and(p -> sbbId.equals(p.getString("sbbid")));
			return dataCollection.stream().filter(predicate).collect(Collectors.toList());
	}


	public SybEnum getSybEnum() {
			return sybEnum;
		}

	public Integer getRowIndex() {
			return rowIndex;
		}

	public String getCondition() {
			return condition;
		}

	public MultiLangEnumBridge getMatchValue() {
			return matchValue;
		}

	protected final static Log LOGGER = LogFactory.getLog(SybRowDataMatchEnum.class);

}
