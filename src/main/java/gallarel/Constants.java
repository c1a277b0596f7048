/*
 * Holds the WeChat app id, merchant number and API key; AppRegister reads APP_ID.
 */
package gallarel;

public class Constants {
	
	// APP_ID 替换为你的应用从官方网站申请到的合法appId
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	// 商户号，替换为财付通（tenpay.com）给您的商户号
	public static final String MCH_ID = "YOUR_MCH_ID";

	// API密钥，在商户平台设置
	public static final String API_KEY = "YOUR_API_KEY";
}
