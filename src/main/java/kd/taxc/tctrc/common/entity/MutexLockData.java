/*
 * Holds what identifies one exclusive lock on a record and which operations interact with it: the
 * record id, its entity key, the form key, a set of operation keys that check the lock and a set
 * that release it. Each field is a plain property with no validation, so nulls pass through
 * unchanged.
 */
package kd.taxc.tctrc.common.entity;

import java.util.Set;

public class MutexLockData {
	private String dataObjectId;// 数据标识主键
	private String entityKey;// 对应的实体key值
	private String editKey;// 需要排他的表单key值(一个实体可能有多个表单)
	/**
	 * Both operation-key sets are kept by reference as passed in, so later changes to the caller's
	 * set show up here and the reverse.
	 */
	private Set<String> checkMutexLockOperateKey;// 校验排他锁的操作
	private Set<String> releaseMutexLockOperateKey;// 释放排他锁的操作
	
	public MutexLockData(String dataObjectId, String entityKey, String editKey,
			Set<String> checkMutexLockOperateKey, Set<String> releaseMutexLockOperateKey) {
		this.dataObjectId = dataObjectId;
		this.entityKey = entityKey;
		this.editKey = editKey;
		this.checkMutexLockOperateKey = checkMutexLockOperateKey;
		this.releaseMutexLockOperateKey = releaseMutexLockOperateKey;
	}
	
	public String getDataObjectId() {
		return dataObjectId;
	}
	public void setDataObjectId(String dataObjectId) {
		this.dataObjectId = dataObjectId;
	}
	public String getEntityKey() {
		return entityKey;
	}
	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}
	public String getEditKey() {
		return editKey;
	}
	public void setEditKey(String editKey) {
		this.editKey = editKey;
	}
	public Set<String> getCheckMutexLockOperateKey() {
		return checkMutexLockOperateKey;
	}
	public void setCheckMutexLockOperateKey(Set<String> checkMutexLockOperateKey) {
		this.checkMutexLockOperateKey = checkMutexLockOperateKey;
	}
	public Set<String> getReleaseMutexLockOperateKey() {
		return releaseMutexLockOperateKey;
	}
	public void setReleaseMutexLockOperateKey(Set<String> releaseMutexLockOperateKey) {
		this.releaseMutexLockOperateKey = releaseMutexLockOperateKey;
	}
	
}
