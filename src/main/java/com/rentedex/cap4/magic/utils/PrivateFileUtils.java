/*
 * Moves generated classes between folders under the system class cache and builds
 * PrivateClassLoader instances over them. Compiled output lives in
 * magic/compiler/<serviceConfigId>. copyClass2ExecutePath copies four generated package folders,
 * plus any listed extra classes, into magic/execute/<serviceConfigId>. getClassLoader points a
 * loader at that execute folder and then starts the copy. invokeInitForExternal loads an init
 * class from a folder the caller gives and asks it for provider registrations. A failed
 * single-file copy is logged and skipped, so callers still get their result when some copies
 * failed.
 */
package com.rentedex.cap4.magic.utils;

import com.rentedex.cap4.magic.manager.MagicProviderInfo;
import com.rentedex.cap4.magic.manager.MagicProviderRegisterServices;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.datamagic.engine.loader.PrivateClassLoader;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.songjian.utils.StreamUtils;

/**
 * 文件操作工具类
 * 加载类，
 *
 */
public class PrivateFileUtils {

    /**
     * Relative to SystemEnvironment.getClassCacheFolder(). copyClass2ExecutePath adds the
     * serviceConfigId as a subfolder under it.
     */
    public static final String MAGIC_COMPILER_DIRECTORY = "magic/compiler"; // 编译后class 存放地址

    /**
     * The subfolder of each serviceConfigId under this path is what getClassLoader adds to its
     * loader's class path.
     */
    public static final String MAGIC_EXECUTE_DIRECTORY = "magic/execute";  // 执行 class 存放地址

    public static final String MAGIC_SOURCE_CODE_DIRECTORY = "magic/source";//源码存放地址

    public static final String MAGIC_TEMPLATE_DIRECTORY = "magic/template"; //模板路径

    public static final String MAGIC_CONFIG_DIRECTORY = "magic/config"; // 配置路径

    public static final String MAGIC_IMPORT_DIRECTORY = "magic/import"; // 引入jar 包路径


    private static final Log LOGGER = CtpLogFactory.getLog(PrivateFileUtils.class);


    /**
     * 创建加载执行目录的类加载器，并把编译后的 class 复制到执行目录
     * @param extFiles              引入的类
     * @param serviceConfigId       执行的 serviceid
     * @return                      返回一个 类加载器
     */
    public static PrivateClassLoader getClassLoader(String sBid, String sVid, String tBid, String tVid,List<String> extFiles, Long serviceConfigId){
        // The parent is the loader of this utility class, so classes it can see stay visible to
        // the generated code.
        PrivateClassLoader temp = new PrivateClassLoader(PrivateFileUtils.class.getClassLoader());
        // Same folder that copyClass2ExecutePath writes into, for example <cache>/magic/execute/42
        // when serviceConfigId is 42.
        File compilerPath = new File(SystemEnvironment.getClassCacheFolder(),PrivateFileUtils.MAGIC_EXECUTE_DIRECTORY + File.separator +serviceConfigId);
        temp.addClassPath(compilerPath.getPath());
        try {
            // The folder is registered before the copy runs. An exception from the copy is only
            // logged, and the loader is still returned.
            copyClass2ExecutePath(sBid,sVid,tBid,tVid,extFiles, serviceConfigId);
        }catch (Exception e){
            LOGGER.error("copy class error :"+ e);
        }
        return temp;
    }





    private PrivateFileUtils(){};

    /**
     * Each call builds a new loader over executePath. The named class must have a no-argument
     * constructor and must implement MagicProviderRegisterServices. Any failure, such as a missing
     * class or a failed cast, comes back wrapped in a BusinessException.
     */
    public static List<MagicProviderInfo> invokeInitForExternal(File executePath, String initclassName) throws BusinessException{
        try {
            PrivateClassLoader pc = new PrivateClassLoader(PrivateFileUtils.class.getClassLoader());
            pc.addClassPath(executePath.getPath());
            Class<?> classz = pc.loadClass(initclassName);
            MagicProviderRegisterServices mps = (MagicProviderRegisterServices) classz.newInstance();
            // Both arguments are passed as empty strings. The returned list goes back to the
            // caller as it is.
            List<MagicProviderInfo> providerInfos = mps.registerProviders("","");
            return  providerInfos;
        }catch (Exception e){
            throw new BusinessException(e);
        }
    }







    /**
     * 把一个文件目录下所有文件复制到两个目标目录下，等同于分别copy
     */
    public static void copyCode(File source, File compilerPath, File executePath) {
        // listFiles gives null when source is not a readable folder. In that case, and for an
        // empty folder, nothing is copied.
        File[] listFiles = source.listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (File f : listFiles) {
                if(f.isFile()){
                    FileUtil.copyFile(f, new File(compilerPath, f.getName()));
                    FileUtil.copyFile(f, new File(executePath, f.getName()));
                }else {
                    // Missing subfolders are created in both targets before the call recurses, so
                    // the nested copy has somewhere to write.
                    File targetCompPath = new File(compilerPath, f.getName());
                    if(!targetCompPath.exists()){
                        targetCompPath.mkdirs();
                    }
                    File targetExePath = new File(executePath, f.getName());
                    if(!targetExePath.exists()){
                        targetExePath.mkdirs();
                    }
                    copyCode(f, targetCompPath, targetExePath);
                }
            }
        }





    }



    /**
     * 把编译后的class 和第三方的 实体类copy 到运行目录，便于创建对象
     */
    public static boolean copyClass2ExecutePath(String sBid, String sVid, String tBid, String tVid, List<String> extFiles, Long serviceConfigId){
        boolean result = false;


        // Source and target are keyed by the same serviceConfigId, so each service config copies
        // only its own compiled output.
        File compilerFile = new File(SystemEnvironment.getClassCacheFolder(), MAGIC_COMPILER_DIRECTORY+File.separator + serviceConfigId);
        File executeFile = new File(SystemEnvironment.getClassCacheFolder(), MAGIC_EXECUTE_DIRECTORY+File.separator + serviceConfigId);

        // The s* ids name the source side and the t* ids the third-party side. Each side adds an
        // entity package and a service implementation package to copy.
        String rentedexObjPath = GenerateUtils.generateEntityPackage(sBid, sVid);
        String rentedexImplPath = GenerateUtils.generateServiceImplPath(sBid);
        String thirdObjPath = GenerateUtils.generateEntityPackage(tBid, tVid);
        String thirdImplPath = GenerateUtils.generateServiceImplPath(tBid);

        try {

            //rentedexObj
            LOGGER.info("开始copy class文件  .... ");
            // Turns a dotted package name into a path. The separator is escaped because a
            // backslash is special in a replacement string, so on Windows a literal backslash
            // comes out. For example, com.a.b becomes com/a/b on Unix.
            File compilerFile4Obj = new File(compilerFile, rentedexObjPath.replaceAll("[.]", "\\" + File.separator));
            // A package folder that was never compiled is skipped without an error.
            if (compilerFile4Obj.exists() && compilerFile4Obj.isDirectory()) {
                File[] objs = compilerFile4Obj.listFiles();
                File executeFile4Obj = new File(executeFile, rentedexObjPath.replaceAll("[.]", "\\" + File.separator));
                LOGGER.info("文件夹名 :" + compilerFile4Obj.getName());
                copyFiles(objs, executeFile4Obj);
            }



            //thirdpath Obj
            compilerFile4Obj = new File(compilerFile, thirdObjPath.replaceAll("[.]", "\\" + File.separator));
            if (compilerFile4Obj.exists() && compilerFile4Obj.isDirectory()) {
                File[] objs = compilerFile4Obj.listFiles();
                LOGGER.info("文件夹名 :" + compilerFile4Obj.getName());
                File executeFile4Obj = new File(executeFile, thirdObjPath.replaceAll("[.]", "\\" + File.separator));
                copyFiles(objs, executeFile4Obj);
            }


            //rentedex Impl
            compilerFile4Obj = new File(compilerFile, rentedexImplPath.replaceAll("[.]", "\\" + File.separator));
            if (compilerFile4Obj.exists() && compilerFile4Obj.isDirectory()) {
                File[] objs = compilerFile4Obj.listFiles();
                LOGGER.info("文件夹名 :" + compilerFile4Obj.getName());
                File executeFile4Impl = new File(executeFile, rentedexImplPath.replaceAll("[.]", "\\" + File.separator));
                copyFiles(objs, executeFile4Impl);
            }


            //thirdpath Impl
            compilerFile4Obj = new File(compilerFile, thirdImplPath.replaceAll("[.]", "\\" + File.separator));
            if (compilerFile4Obj.exists() && compilerFile4Obj.isDirectory()) {
                File[] objs = compilerFile4Obj.listFiles();
                LOGGER.info("文件夹名 :" + compilerFile4Obj.getName());
                File executeFile4Impl = new File(executeFile, thirdImplPath.replaceAll("[.]", "\\" + File.separator));
                copyFiles(objs, executeFile4Impl);
            }

            //ext
            if(extFiles != null ) {
                for (String ext : extFiles) {
                    String extName = ext.replaceAll("[.]", "\\" + File.separator) + ".class";
                    compilerFile4Obj = new File(compilerFile, extName);
                    if (compilerFile4Obj.exists() && compilerFile4Obj.isFile()) {
                        File executeFile4Impl = new File(executeFile, extName);
                        copyFile(compilerFile4Obj, executeFile4Impl);
                    }

                }
            }
        } catch (IOException e) {
            // Catches only the IOException that copyFiles declares. Runtime exceptions still reach
            // the caller.
            LOGGER.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Rebuilds the folder tree under targetD. The target folder is created even when files is null
     * or empty.
     */
    private static boolean copyFiles(File[] files, File targetD) throws IOException{

        if(!targetD.exists()){
            targetD.mkdirs();
        }

        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    File targs = new File(targetD, f.getName());
                    // Recurses with the folder's listing, so nested packages keep their relative
                    // layout.
                    copyFiles(f.listFiles(), targs);
                } else {
                    File newPath = new File(targetD, f.getName());
                    copyFile(f, newPath);
                }
            }
        }
        return true;
    }


    /**
     * Overwrites file if it exists. Errors are logged, not thrown, so a failed copy can leave the
     * target missing or partly written.
     */
    public static void copyFile(File oldFile, File file) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(oldFile);
            // The target's parent folder must already exist. copyFiles and copyCode create it
            // before calling here.
            out = new FileOutputStream(file);
            StreamUtils.inputToOutput(in, out);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Each stream is closed in its own try block, so a failure closing the input does not
            // stop the output from being flushed and closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);

                }
            }

            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }






}
