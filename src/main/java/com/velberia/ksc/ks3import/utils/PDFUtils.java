/*
 * Produces the migration report PDF with iText. createPdfHead opens a Document that writes to the
 * given path and adds a bold, centered title. createParagraph turns a map of section titles to
 * label/value pairs into one list of paragraphs per section. makeOnlineMigrateReport fills such a
 * map from the shared TaskConfig, MigrateProgress and the Report, then lays the sections out with
 * blank lines and gray separators and closes the document. main runs the same layout on an empty
 * map, which yields a file with only the title. The caller of createPdfHead must close the
 * returned Document for the file to be finished.
 */
package com.velberia.ksc.ks3import.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.velberia.ksc.ks3import.api.domain.Report;
import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.SkipExistFile;
import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFUtils {
    private static final Logger log = LoggerFactory.getLogger(PDFUtils.class);
    public static final String PDF_URL = "/Users/sample-user/Documents/Code/project/uptools/恢复演练报告.pdf";
    /**
     * 分割线
     */
    private static LineSeparator line = new LineSeparator(1f, 100f, BaseColor.GRAY, Element.ALIGN_CENTER, -5);
    /**
     * 空行
     */
    public static Paragraph blank = new Paragraph(" ");
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static Document createPdfHead(String fileName) throws DocumentException, IOException {
        Document document = new Document();
        LocalUtils.getReportFile(fileName).getAbsolutePath();
        PdfWriter.getInstance(document,new FileOutputStream(fileName));
        document.open();

        // 设置中文字体
        BaseFont fontChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // 标题字体风格
        Font titleFont = new Font(fontChinese, 18, Font.BOLD);
        // 标题内容
        Paragraph titleParagraph = new Paragraph("迁移报告", titleFont);
        titleParagraph.setAlignment(Element.ALIGN_CENTER);
        document.add(titleParagraph);
        document.add(blank);

        return document;
    }

    /**
     * With an empty map the section loop never runs, so the document holds only the title and a
     * blank line.
     */
    public static void main(String[] args) throws IOException, DocumentException {
        log.info(">>>开始创建PDF文档");
        Document document =  createPdfHead(PDF_URL);
        ArrayList<ArrayList<Paragraph>> paragraph = createParagraph(new HashMap<>());
        for (int i = 0 ; i < paragraph.size(); i ++){
            for (int j = 0 ; j < paragraph.get(i).size(); j ++){
                document.add(paragraph.get(i).get(j));
            }
            // Separators go between sections only, never after the last one.
            if (i != paragraph.size() - 1) {
                document.add(line);
            }
        }

        document.close();
        log.info(">>>PDF文档创建成功");
        System.out.println("PDF文档创建成功");
    }

    /**
     * Sections come out in the map's iteration order. A LinkedHashMap keeps insertion order, which
     * makeOnlineMigrateReport relies on; a plain HashMap gives no fixed order.
     */
    public static ArrayList<ArrayList<Paragraph>> createParagraph(HashMap<String, HashMap<String, String>> maps) throws IOException, DocumentException {
        ArrayList<ArrayList<Paragraph>> paragraphList = new ArrayList<>();
        // 设置中文字体
        BaseFont fontChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // 章节标题字体风格
        Font sectionFont = new Font(fontChinese, 14.0f, Font.BOLD);

        maps.forEach((key, value) -> {
            // 内容字体风格
            Font font;
            // The notes section titled 注 is set in blue; every other section's entries use bold
            // without a color.
            if (key.equalsIgnoreCase("注")){
                font = new Font(fontChinese, 12, Font.BOLD, BaseColor.BLUE);                      } else {
                font = new Font(fontChinese, 12, Font.BOLD);                      }
            // 章节下的内容
            ArrayList<Paragraph> paramsList = new ArrayList<>();
            // 章节标题
            Paragraph paragraphTitle = new Paragraph(key, sectionFont);
            //设置标题对齐
            paragraphTitle.setAlignment(Paragraph.ALIGN_LEFT);
            paramsList.add(paragraphTitle);
            // The shared blank separates the section title from its entries.
            paramsList.add(blank);

            value.forEach((paragraphKey, paragraphValue) -> {
                // Each entry reads "label: value"; a null value appears as the text null through
                // string concatenation.
                Paragraph paragraph = new Paragraph (paragraphKey+": "+paragraphValue,font);
                //设置文字对齐 0靠左   1，居中     2，靠右
                paragraph.setAlignment(Paragraph.ALIGN_LEFT);
                //设置首行缩进
                paragraph.setFirstLineIndent(20f);
                // A leading of twice the font size, 24 pt for the 12 pt font, double-spaces the
                // entries.
                paragraph.setLeading(font.getSize() * 2);
                paramsList.add(paragraph);
            });
            paragraphList.add(paramsList);
        });

        return paragraphList;
    }

    /**
     * Returns true whenever it finishes; font, file and document errors propagate as exceptions
     * instead.
     */
    public static boolean makeOnlineMigrateReport(String filePath, Report report) throws IOException, DocumentException {
        TaskConfig taskConfig = UptoolsTaskSingle.getInstanceTaskConfig();
        LinkedHashMap<String, HashMap<String, String>> maps = new LinkedHashMap<>();
        LinkedHashMap<String, String> taskInfoMap = new LinkedHashMap<>();
        taskInfoMap.put("任务名称",taskConfig.getTaskName());
        // The status comes from the progress singleton's finished flag, not from the config.
        taskInfoMap.put("任务状态", UptoolsTaskSingle.getInstanceMigrateProgress().isTaskFinished() ? Constants.taskStatus.FINISHED.val() : Constants.taskStatus.RUNNING.val());
        taskInfoMap.put("任务创建时间", sdf.format(UptoolsTaskSingle.getInstanceMigrateProgress().getStartTime()));
        MigrateProgress migrateProgress = UptoolsTaskSingle.getInstanceMigrateProgress();
        // The completion time row appears only once the progress has an end time.
        if (migrateProgress.getEndTime() != null) {

            String endTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(migrateProgress.getEndTime());
            taskInfoMap.put("任务完成时间", endTimeStr);
        }
        taskInfoMap.put("报告Id", report.getId());
        taskInfoMap.put("报告创建时间", sdf.format(report.getReportCreateTime()));
        maps.put("任务信息", taskInfoMap);

        LinkedHashMap<String, String> srcInfoMap = new LinkedHashMap<>();
        srcInfoMap.put("源数据存储服务商", taskConfig.getSrcType());
        srcInfoMap.put("Bucket", taskConfig.getSrcBucket());
        srcInfoMap.put("前缀(子目录)", taskConfig.getSrcPrefix());
        srcInfoMap.put("AccessKeyId", taskConfig.getSrcAccessKey());
        maps.put("迁移源站信息", srcInfoMap);

        LinkedHashMap<String, String> dstInfoMap = new LinkedHashMap<>();
        dstInfoMap.put("Bucket", taskConfig.getDstBucket());
        dstInfoMap.put("前缀(子目录)", taskConfig.getDstPrefix());
        dstInfoMap.put("AccessKeyId", taskConfig.getDstAccessKey());
        dstInfoMap.put("存储类型", taskConfig.getStorageType());
        maps.put("迁移目标站信息", dstInfoMap);
        LinkedHashMap<String, String> migrateCeLue = new LinkedHashMap<>();
        migrateCeLue.put("迁移方式", taskConfig.isIncrementalMode() ? Constants.MigrateType.INCREMENT.val() : Constants.MigrateType.ALL.val());
        // A missing start-time range becomes an empty string rather than null.
        migrateCeLue.put("迁移文件起点时间", taskConfig.getCreateTimeRange() == null ? "" : taskConfig.getCreateTimeRange());
        migrateCeLue.put("同名文件覆盖", SkipExistFile.getValueByCode(taskConfig.getSkipDstExistFile()));
        migrateCeLue.put("分时限流", taskConfig.getMaxNetThroughputRange());
        maps.put("迁移策略", migrateCeLue);

        LinkedHashMap<String, String> migrateProgressMap = new LinkedHashMap<>();
        migrateProgressMap.put("文件总数", String.valueOf(UptoolsTaskSingle.getInstanceMigrateProgress().totalNum));
        migrateProgressMap.put("完成文件数", String.valueOf(UptoolsTaskSingle.getInstanceMigrateProgress().okNum));
        migrateProgressMap.put("失败文件数", String.valueOf(UptoolsTaskSingle.getInstanceMigrateProgress().failNum));
        // Sizes are printed as raw byte counts with a byte suffix, for example 2048byte.
        migrateProgressMap.put("总文件大小", UptoolsTaskSingle.getInstanceMigrateProgress().totalSize +"byte");
        migrateProgressMap.put("完成文件大小", UptoolsTaskSingle.getInstanceMigrateProgress().okSize +"byte");
        maps.put("迁移进度", migrateProgressMap);

        LinkedHashMap<String, String> fileUrl = new LinkedHashMap<>();
        fileUrl.put("总迁移文件列表", report.getTotalFileUrl());
        fileUrl.put("已迁移完成文件列表", report.getOkFileUrl());
        fileUrl.put("迁移失败文件列表", report.getFailFileUrl());
        maps.put("文件列表", fileUrl);

        LinkedHashMap<String, String> others = new LinkedHashMap<>();
        others.put("总迁移文件列表说明", "总迁移文件列表中一共有四列，分别为：原对象名、文件名、文件大小(byte)、最后修改时间");
        others.put("已完成文件列表说明", "已完成文件列表中一共有五列，分别为：文件名、 文件大小 (Byte)、 校验值 (CRC64)、迁移开始时间、迁移完成时间");
        others.put("失败文件列表说明", "失败文件列表中一共有四列，分别为：文件名、 发生时间（参照当前区域所属时区）、错误描述、源端返回的错误码");
        maps.put("注", others);

        Document document =  createPdfHead(filePath);
        ArrayList<ArrayList<Paragraph>> paragraph = createParagraph(maps);
        // Each section is framed by a blank line before and after, with the gray separator between
        // consecutive sections.
        for (int i = 0 ; i < paragraph.size(); i ++){
            document.add(blank);
            for (int j = 0 ; j < paragraph.get(i).size(); j ++){
                document.add(paragraph.get(i).get(j));
            }
            document.add(blank);
            if (i != paragraph.size() - 1) {
                document.add(line);
            }
        }
        // Closing the document completes the PDF file at filePath.
        document.close();
        System.out.println("PDF文档创建成功");
        return true;
    }
}
