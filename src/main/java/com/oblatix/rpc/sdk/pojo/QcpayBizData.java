/*
 * Carries the data of one payment trade as a serializable bean with plain getters and setters and
 * no checks: status and message, cashier address, business and front-end order numbers, merchant
 * and bank details, amount, deduction time and bureau code.
 */
package com.oblatix.rpc.sdk.pojo;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * @description：TODO(支付请求业务体)
 */
public class QcpayBizData implements Serializable {
    /**
     * Fixed so Java serialization keeps accepting instances written earlier; changing it makes
     * reading those fail with InvalidClassException.
     */
    private static final long serialVersionUID = -7120710515751613194L;
    /**
     * 交易状态
     */
    private Integer tradeStatus;

    /**
     * 交易信息
     */
    private String tradeMsg;

    /**
     * 前置机收银台地址
     */
    private String qcpayTradeUrl;

    /**
     * 交易编号
     */
    private String bizOrderId;

    /**
     * 交易系统
     */
    private Long bizAppId;

    /**
     * 商户类型
     */
    private Integer merBankType;

    /**
     * 商户号
     */
    private String merId;

    /**
     * 支付银行
     */
    private String bankType;

    /**
     * 前置机交易编号
     */
    private Long qcpayOrderId;

    /**
     * 交易金额，单位为分
     */
    private Integer txnAmt;

    /**
     * 扣款成功时间
     */
    private LocalDateTime tradeTime;

    /**
     * 烟草局唯一编码
     */
    private String tobaccoBankId;

    /**
     * All fields are wrapper types, so each getter returns null until its setter has been called.
     */
    public Integer getTradeStatus() {
        return tradeStatus;
    }

    /**
     * Setters store the value as given, null included, with no range or format check.
     */
    public void setTradeStatus(Integer tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public String getTradeMsg() {
        return tradeMsg;
    }

    public void setTradeMsg(String tradeMsg) {
        this.tradeMsg = tradeMsg;
    }

    public String getQcpayTradeUrl() {
        return qcpayTradeUrl;
    }

    public void setQcpayTradeUrl(String qcpayTradeUrl) {
        this.qcpayTradeUrl = qcpayTradeUrl;
    }

    public String getBizOrderId() {
        return bizOrderId;
    }

    public void setBizOrderId(String bizOrderId) {
        this.bizOrderId = bizOrderId;
    }

    public Long getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(Long bizAppId) {
        this.bizAppId = bizAppId;
    }

    public Integer getMerBankType() {
        return merBankType;
    }

    public void setMerBankType(Integer merBankType) {
        this.merBankType = merBankType;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getBankType() {
        return bankType;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public Long getQcpayOrderId() {
        return qcpayOrderId;
    }

    public void setQcpayOrderId(Long qcpayOrderId) {
        this.qcpayOrderId = qcpayOrderId;
    }

    /**
     * The amount is a whole number of fen, e.g. 12.34 yuan is 1234; as an Integer it tops out at
     * 2147483647 fen.
     */
    public Integer getTxnAmt() {
        return txnAmt;
    }

    public void setTxnAmt(Integer txnAmt) {
        this.txnAmt = txnAmt;
    }

    /**
     * The deduction time carries no zone or offset, so a reader must know which zone it was
     * recorded in.
     */
    public LocalDateTime getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(LocalDateTime tradeTime) {
        this.tradeTime = tradeTime;
    }

    public String getTobaccoBankId() {
        return tobaccoBankId;
    }

    public void setTobaccoBankId(String tobaccoBankId) {
        this.tobaccoBankId = tobaccoBankId;
    }
}
