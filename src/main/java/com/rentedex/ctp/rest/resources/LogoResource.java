/*
 * Exposes two JSON REST endpoints under cap4/logo. One returns the logo list produced by the logo
 * manager bean. The other copies a new file's contents over the stored file of an existing logo,
 * so the old file id now yields the new image. Both endpoints fetch their manager beans from the
 * application context on every call.
 */
package com.rentedex.ctp.rest.resources;

import com.rentedex.cap4.form.logo.CAPLogoManager;
import com.rentedex.cap4.form.po.CAPLogo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.annotation.RestInterfaceAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;

/**
 * LOGO
 */
@Path("cap4/logo")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class LogoResource extends BaseResource {
	private static final Log LOG = CtpLogFactory.getLog(LogoResource.class);

	/**
	 * 获取所有应用LOGO
	 *
	 * @throws BusinessException
	 */
	@GET
	@Path("all")
	@RestInterfaceAnnotation(OpenExternal = RestInterfaceAnnotation.External.NO, StartVersion = "V7.1")
	public Response getAllLogos() throws BusinessException {
		CAPLogoManager capLogoManager = (CAPLogoManager)AppContext.getBean("capLogoManager");
		List<Map<String, Object>> allLogos = capLogoManager.getAllLogos();

		return success(allLogos);
	}

	/**
	 * 更新LOGO
	 * @param params
	 * newFileUrl：待更新的新图片的FileUrl<br>
	 * oldFileUrl：待更新的老图片的FileUrl
	 * @throws BusinessException
	 * @throws IOException
	 */
	@POST
	@Path("update")
	@RestInterfaceAnnotation(OpenExternal = RestInterfaceAnnotation.External.NO, StartVersion = "V7.1")
	public Response updateLogo(Map<String , String> params) throws BusinessException, IOException{
		Map result = new HashMap();
		CAPLogoManager capLogoManager = (CAPLogoManager)AppContext.getBean("capLogoManager");
		FileManager fileManager = (FileManager) AppContext.getBean("fileManager");

		// Both ids arrive as decimal strings; a missing or non-numeric value makes Long.valueOf
		// throw NumberFormatException before any file is read or written.
		Long newFileUrl = Long.valueOf(params.get("newFileUrl"));
		Long oldUrl = Long.valueOf(params.get("oldFileUrl"));

		// The new file is fetched with today's date, while the old file is fetched with the logo
		// record's creation date.
		File newFile = fileManager.getFile(newFileUrl, new Date());
		CAPLogo capLogo = capLogoManager.findByFileUrl(oldUrl);
		Date createDate = capLogo.getCreateDate();
		File oldFile = fileManager.getFile(oldUrl, createDate);
		// If the old file is not found, its path is rebuilt as the creation-date folder plus the
		// id as file name. Otherwise the existing file is deleted first, so createNewFile below
		// creates a fresh empty file.
		if(null == oldFile) {
			String folder = fileManager.getFolder(createDate, true);
			String path = folder + File.separator + oldUrl;
			oldFile = new File(path);
		} else {
			oldFile.delete();
		}
		oldFile.createNewFile();
		// After this copy, the old id's file holds the new image's bytes. The logo record itself
		// is not changed, and the response carries an empty map.
		FileUtil.copyFile(newFile, oldFile);

		return success(result);
	}
}
