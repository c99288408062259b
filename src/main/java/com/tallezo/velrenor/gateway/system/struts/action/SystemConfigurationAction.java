package com.tallezo.velrenor.gateway.system.struts.action;

import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.systemproperty.ISystemPropertyServiceProvider;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.DynaValidatorForm;

/**
 * Returns the result of processing the SystemConfigurationForm form. The
 * submitted properties are stored once the gateway path has been validated.
 */
public class SystemConfigurationAction extends Action {

	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		DynaValidatorForm ConfigureSystemForm = (DynaValidatorForm) form;
		ActionMessages msgs = new ActionMessages();
		ActionMessage msg = null;
		Map map = ConfigureSystemForm.getMap();

		String gateway_home = (String) map.get("gatewayHomePath");
		// Properties are written only when validation passes. On failure validateGatewayPath has
		// already saved its error message, so this method just returns to the input page.
		boolean isValid = validateGatewayPath(gateway_home, request);

		if (isValid) {
			try {
				ISystemPropertyServiceProvider systemPropertyServiceProvider = ServiceFactory
						.systemPropertyService();
				// The whole form map is passed, so every form field goes to the property service,
				// not only the gateway path.
				systemPropertyServiceProvider.updateProperties(map);
				msg = new ActionMessage(
						"SystemConfigurationForm.success.msg");
				msgs.add(ActionMessages.GLOBAL_MESSAGE, msg);
				saveMessages(request, msgs);
				return mapping.getInputForward();
			} catch (Exception e) {
				msg = new ActionMessage(
						"SystemConfigurationForm.failure_database_access.msg");
				msgs.add(ActionMessages.GLOBAL_MESSAGE, msg);
				saveErrors(request, msgs);
			}

		}
		return mapping.getInputForward();
	}

	@SuppressWarnings("unchecked")
	private boolean validateGatewayPath(String path,
			HttpServletRequest request) {
		// Checks run in a fixed order: gateway home, then config directory, then records. The
		// first one that fails saves its single message and returns false. The config and records
		// directories are looked up under the submitted path, by the names GatewayService and
		// SystemConf give them.
		File home = new File(path);
		ActionMessage err;
		ActionMessages msgs = new ActionMessages();
		if (home.exists()) {
			File config = new File(home, GatewayService.getConfigDir().getName());
			File records = new File(home, SystemConf.RECORDS.getName());
			if (!config.exists()) {
				err = new ActionMessage(
						"SystemConfigurationForm.failure_gateway_config.invalid.msg",
						path, "config");
				msgs.add(ActionMessages.GLOBAL_MESSAGE, err);
				saveErrors(request, msgs);
				return false;
			} else if (!records.exists()) {
				err = new ActionMessage(
						"SystemConfigurationForm.failure_gateway_records.invalid.msg",
						path);
				msgs.add(ActionMessages.GLOBAL_MESSAGE, err);
				saveErrors(request, msgs);
				return false;
			} else {
				return true;
			}
		} else {
			err = new ActionMessage(
					"SystemConfigurationForm.failure_invalid_gateway_path.msg",
					path);
			msgs.add(ActionMessages.GLOBAL_MESSAGE, err);
			saveErrors(request, msgs);
			return false;
		}
	}
}
