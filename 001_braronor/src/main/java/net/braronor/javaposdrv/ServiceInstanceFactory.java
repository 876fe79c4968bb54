/*
 * Builds JavaPOS service instances from a configuration entry, choosing by its deviceCategory
 * string: POSPrinter yields a POSPrinterThermal, CashDrawer yields a CashDrawerService, and
 * anything else throws JPOS_E_NOSERVICE. For printers, the model must appear in the PropLoad model
 * list, and the entry is then rewritten with thermal-printer defaults before the service receives
 * it. Each logical name gets one boolean[1] claim lock per category, kept across calls and handed
 * to every instance created for that name. The entry is held in a field, so the printer helpers
 * act on the entry of the current createInstance call.
 */
package net.braronor.javaposdrv;

import java.util.HashMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

import net.braronor.tools.PropLoad;

/**
 ******************************************************************************
 * \file ServiceInstanceFactory.java
 * \class ServiceInstanceFactory

 *  @~English
 *  \brief This class implements JposServiceInstanceFactory. Create service instance.
 *
 *  @~Japanese
 *  \brief このクラスはサービスインスタンスの作成を行う JposServiceInstanceFactory の実装です。
  *****************************************************************************
*/
public class ServiceInstanceFactory implements JposServiceInstanceFactory {

	    /**
	     * Keyed by logical name. Printer and cash drawer locks are kept apart, so one name used in
	     * both categories gets two independent locks.
	     */
	    private final HashMap<String, boolean[]> mPrinterClaimLocks = new HashMap<String, boolean[]>();
	    private final HashMap<String, boolean[]> mCashDrawerClaimLocks = new HashMap<String, boolean[]>();
	    private JposEntry mConfig;

	    public JposServiceInstance createInstance(String logicalName, JposEntry config) throws JposException {
	        // Stored so the private printer helpers can read and rewrite it; each call replaces
	        // the entry from the previous call.
	        mConfig = config;
	        // The type check guards the String cast below, so a deviceCategory of any other type
	        // is treated like a missing one.
	        if (mConfig.hasPropertyWithName("deviceCategory") && mConfig.getPropertyType("deviceCategory") == String.class) {
	            String category = (String) mConfig.getPropertyValue("deviceCategory");
	            if (category.equals("POSPrinter")) {
	                return createPrinterInstance(logicalName);
	            } else if (category.equals("CashDrawer")) {
	                // The first request for a name creates and stores the lock; later requests for
	                // the same name reuse that array, so every drawer instance for it shares one
	                // flag.
	                boolean[] claimLock = mCashDrawerClaimLocks.get(logicalName);
	                if (null == claimLock) {
	                    claimLock = new boolean[1];
	                    mCashDrawerClaimLocks.put(logicalName, claimLock);
	                }
	                return new CashDrawerService(config, claimLock);
	            } else {
	                throw new JposException(JposConst.JPOS_E_NOSERVICE, "The specified device category is not supported.");
	            }
	        } else {
	            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"category\" of type String) is missing.");
	        }
	    }

	    private JposServiceInstance createPrinterInstance(String logicalName) throws JposException {

	        // As with deviceCategory, a model that is absent or not a String fails with
	        // JPOS_E_NOSERVICE before any claim lock is created.
	        if (mConfig.hasPropertyWithName("model") && mConfig.getPropertyType("model") == String.class) {

	            // The claim lock is shared by all instances created for the same logical device.
	            boolean[] claimLock = mPrinterClaimLocks.get(logicalName);
	            if (null == claimLock) {
	                claimLock = new boolean[1];
	                mPrinterClaimLocks.put(logicalName, claimLock);
	            }

	            String printerModelType = (String) mConfig.getPropertyValue("model");
	            // On success this call has already modified mConfig, so POSPrinterThermal receives
	            // the rewritten entry.
	            if (validateThermalPrinterModel(printerModelType)) {
	                return new POSPrinterThermal(mConfig, claimLock);
	            } else {
	                throw new JposException(JposConst.JPOS_E_NOSERVICE, "The specified model is unsupported.");
	            }
	        } else {
	            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"model\" of type String) is missing.");
	        }
	    }

	    /**
	     * ModelがPropLoadのモデル一覧にあるか
	     *
	     * @param printerModel
	     *            印字モデル名
	     * @return true=thermalモデル/false=非thermalモデル
	     */
	    private boolean validateThermalPrinterModel(String printerModel) {

	    	PropLoad prop = PropLoad.getInstance();
	        // A model not in the list leaves the entry unchanged and returns false, which the
	        // caller turns into JPOS_E_NOSERVICE.
	        if (prop.getModels().contains(printerModel)) {

	            // 不要なプロパティを削除
	            removeProperty(29);

	            // フルカット無効
	            mConfig.addProperty("fullCut", Boolean.FALSE);
	            // ニアエンドセンサ
	            mConfig.addProperty("nearEndSensor", Boolean.TRUE);
	            // フォントB
	            mConfig.addProperty("fontB", Boolean.TRUE);

	            // パーシャルカット未定義の場合は有効
	            if (!mConfig.hasPropertyWithName("partialCut")) {
	                mConfig.addProperty("partialCut", Boolean.TRUE);
	            }

	            // 印字幅から1行のドット数を設定
	            if (mConfig.hasPropertyWithName("printableArea")) {
	                // A printableArea that is not a Double, or a Double other than exactly 72.0 or
	                // 50.8, adds no dotLineWidth; only an absent printableArea falls back to 576
	                // dots.
	                if (mConfig.getPropertyType("printableArea") == Double.class) {
	                    if (72.0 == (Double) mConfig.getPropertyValue("printableArea")) {
	                        // 印字幅72.0mm 576dot
	                        mConfig.addProperty("dotLineWidth", Integer.valueOf(576));
	                    } else if (50.8 == (Double) mConfig.getPropertyValue("printableArea")) {
	                        // 印字幅50.8mm 406dot
	                        mConfig.addProperty("dotLineWidth", Integer.valueOf(406));
	                    }
	                }
	            } else {
	                // 印字幅72.0mm 576dot
	                mConfig.addProperty("dotLineWidth", Integer.valueOf(576));
	            }
	            // Any existing printerCategory is dropped before the add, so the entry ends up
	            // naming ThermalPrinter whatever it held before.
	            if (mConfig.hasPropertyWithName("printerCategory")) {
	                mConfig.removeProperty("printerCategory");
	            }

	            mConfig.addProperty("printerCategory", "ThermalPrinter");
	            return true;
	        } else {
	            return false;
	        }
	    }

	    /**
	     * 不要なプロパティを削除
	     *
	     * @param removeProp
	     *            削除プロパティフラグ
	     */
	    private void removeProperty(int removeProp) {

	        // フルカット無効
	        if ((removeProp & 1) > 0) {
	            // The tests form an else-if chain, so only the first matching bit checked,
	            // starting from 1, removes a property; with 29 (binary 11101) from
	            // validateThermalPrinterModel, only fullCut is removed, and the caller then adds
	            // it back as false.
	            if (mConfig.hasPropertyWithName("fullCut")) {
	                mConfig.removeProperty("fullCut");
	            }
	        // パーシャルカット無効
	        } else if ((removeProp & 2) > 0) {
	            if (mConfig.hasPropertyWithName("partialCut")) {
	                mConfig.removeProperty("partialCut");
	            }
	        // ニアエンドセンサ無効
	        } else if ((removeProp & 4) > 0) {
	            if (mConfig.hasPropertyWithName("nearEndSensor")) {
	                mConfig.removeProperty("nearEndSensor");
	            }
	        // フォントB無効
	        } else if ((removeProp & 8) > 0) {
	            if (mConfig.hasPropertyWithName("fontB")) {
	                mConfig.removeProperty("fontB");
	            }
	        // ドット行無効
	        } else if ((removeProp & 0x10) > 0) {
	            if (mConfig.hasPropertyWithName("dotLineWidth")) {
	                mConfig.removeProperty("dotLineWidth");
	            }
	        // 2色カートリッジ無効
	        } else if ((removeProp & 0x20) > 0) {
	            if (mConfig.hasPropertyWithName("cap2Color")) {
	                mConfig.removeProperty("cap2Color");
	            }
	        // 18ピンCap無効
	        } else if ((removeProp & 0x40) > 0) {
	            if (mConfig.hasPropertyWithName("cap18Pin")) {
	                mConfig.removeProperty("cap18Pin");
	            }
	        // カバーオープン無効
	        } else if ((removeProp & 0x80) > 0) {
	            if (mConfig.hasPropertyWithName("coverOpen")) {
	                mConfig.removeProperty("coverOpen");
	            }
	        }
	    }
}
