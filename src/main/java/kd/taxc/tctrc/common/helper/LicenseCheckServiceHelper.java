/*
 * Wraps TaxcLicenseCheckDataServiceHelper license calls for tax organizations, turning each
 * TaxResult into a plain value. Every method falls back to false, an empty collection or a default
 * object when the result or its data is missing. The single-organization checks can also show the
 * returned message as a confirm in a form view.
 */
package kd.taxc.tctrc.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

public class LicenseCheckServiceHelper extends AbstractServiceHelper {
	private static final Log logger = LogFactory.getLog(LicenseCheckServiceHelper.class);

	public static boolean check( Object orgid, IFormView view, String appid) {

		// orgid is parsed through its string form, so it must print as a long; a null orgid
		// becomes "null" and Long.parseLong throws NumberFormatException.
		TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appid);
		// Only a data value of exactly Boolean.TRUE returns true; the message is shown as a
		// confirm only then, and only when a view is given.
		if (EmptyCheckUtils.isNotEmpty(result) && EmptyCheckUtils.isNotEmpty(result.getData()) 
				&& Boolean.TRUE.equals(result.getData())) {
			if(null != view) {
				view.showConfirm(result.getMessage(), null);
			}
			return true;
		}
		return false;
	}
	
	/**  
	 * 批量校验授权
	 * @param orgIds
	 * @param appId
	 * @return
	 */
	public static Map<Long,Boolean> batchCheck(List<Long> orgIds, String appId){
		TaxResult<Map<Long,Boolean>> taxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(orgIds, appId);
		// Unlike checkBatch, this also rejects a result whose isSuccess is false, returning an
		// empty map.
		if(taxResult == null || !taxResult.isSuccess() || taxResult.getData() == null){
			return new HashMap<Long,Boolean>(0);
		}
		// Logs the whole result as fastjson JSON on every call that reaches this line.
		logger.info("============kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper.batchCheck===数据异常，返回数据为：{}",JSONObject.toJSONString(taxResult));
		return taxResult.getData();
	}

	public static LicenseCheckResult checkTxftPerformGroup(String appid) {
		LicenseCheckResult checkResult = new LicenseCheckResult();
		TaxResult<LicenseCheckResult> result = TaxcLicenseCheckDataServiceHelper.checkTxftPerformGroup(appid);
		if (EmptyCheckUtils.isNotEmpty(result) && EmptyCheckUtils.isNotEmpty(result.getData())) {
			checkResult = result.getData();
		}
		return checkResult;
	}

	public static List<Long> getOrgByAppId(String appid,String licensestatus) {
		List<Long> resultList = new ArrayList<>();
		TaxResult<List<Long>> result = TaxcLicenseCheckDataServiceHelper.getOrgByAppId(appid,licensestatus);
		if (EmptyCheckUtils.isNotEmpty(result) && EmptyCheckUtils.isNotEmpty(result.getData())) {
			resultList = result.getData();
		}
		return resultList;
	}

	/**
	 * Runs the same license check and confirm as check, so it returns true under exactly the same
	 * conditions.
	 */
	public static boolean checkOrgIsLogout(Object orgid, IFormView view, String appid) {

		TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appid);
		if (EmptyCheckUtils.isNotEmpty(result) && EmptyCheckUtils.isNotEmpty(result.getData())
				&& Boolean.TRUE.equals(result.getData())) {
			if(null != view) {
				view.showConfirm(result.getMessage(), null);
			}
			return true;
		}
		return false;
	}

	public static Map<Long,Boolean> checkBatch(List<Long> orgids, String appid) {
		Map<Long,Boolean> resultMap = new HashMap<>();
		TaxResult<Map<Long,Boolean>> result = TaxcLicenseCheckDataServiceHelper.checkBatch(orgids, appid);
		if (EmptyCheckUtils.isNotEmpty(result) && EmptyCheckUtils.isNotEmpty(result.getData())) {
			resultMap = result.getData();
		}
		return resultMap;
	}

}
