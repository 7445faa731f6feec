/**
 * The game's texts: names, descriptions, menu labels, story and dialogue lines.
 */
public final class Strings
{
  // Item names by item id; 40 is the money.
  public static String[] itemNames = {
    "小还丹", "大还丹", "九转还丹", "清心散", "凝神散", "玉露丹", "生命果", "灵气果", "力量果", "疾风果",
    "铁甲果", "悟道果", "回城符", "一品仙石", "二品仙石", "三品仙石", "四品仙石", "五品仙石", "半价卡", "双倍经验",
    "等级上限", "净心符", "青龙符", "白虎符", "朱雀符", "玄武符", "铁剑", "青钢剑", "寒铁剑", "龙泉剑",
    "轩辕剑", "木刀", "钢刀", "宝刀", "霸刀", "铁枪", "银枪", "龙枪", "天机扇", "神农鼎",
    "银两", "铜钥匙", "银钥匙", "金钥匙", "玉钥匙", "神秘宝箱", "银两礼包", "激活正版", "论坛兑换"
  };

  public static String[] itemDescriptions = {
    "恢复100点生命", "恢复300点生命", "恢复一半生命", "恢复50点气力", "恢复150点气力", "恢复一半气力",
    "生命上限永久+20", "气力上限永久+10", "攻击永久+2", "速度永久+1", "防御永久+1", "经验加成+10",
    "立即回到主城", "强化用的仙石", "强化用的仙石", "强化用的仙石", "强化用的仙石", "强化用的仙石",
    "商店物品半价", "获得双倍经验", "等级上限提升到99", "清除音效", "化身青龙", "化身白虎", "化身朱雀", "化身玄武",
    "普通的剑", "锋利的剑", "寒气逼人", "名剑", "上古神剑", "普通的刀", "锋利的刀", "好刀", "霸气之刀",
    "普通的枪", "锋利的枪", "龙形长枪", "机关之扇", "上古神器", "通用货币", "打开铜箱", "打开银箱", "打开金箱",
    "打开玉箱", "内有宝物", "获得大量银两", "激活正版游戏", "论坛积分兑换奖励"
  };

  // Quest names and task-board texts by quest id: 0 to 23 side quests, 24 to 31 main quests.
  public static String[] taskNames = {
    "清剿山贼", "驱逐野狼", "毒蛇之患", "山中猛虎", "击退妖兵", "巡山", "守卫粮道", "夜袭", "古墓之谜", "除妖",
    "寻药", "护送商队", "水寇", "林中怪影", "镇守关口", "平乱", "救援", "荒村", "鬼火", "魔窟",
    "天险", "余孽", "决战前夕", "最后的试炼", "初入江湖", "山寨风云", "古墓探秘", "妖林", "魔城",
    "天关", "封魔", "终战"
  };
  public static String[] taskDescriptions = {
    "消灭山贼", "消灭野狼", "消灭毒蛇", "消灭猛虎", "消灭妖兵", "巡视山路", "消灭劫粮的敌人", "夜里出击",
    "探查古墓", "消灭妖怪", "找回药草", "保护商队", "消灭水寇", "查明怪影", "守住关口", "平定叛乱", "救出村民",
    "查看荒村", "消灭鬼火", "攻入魔窟", "越过天险", "消灭余孽", "扫清敌军", "完成试炼", "", "", "", "", "", "",
    "", ""
  };

  // The dialogue and story texts; the lines of DataLookup index them.
  public static String[] texts = new String[302];

  static
  {
    texts[0] = "少侠，城外妖兵作乱，还请出手相助。";
    texts[1] = "在下义不容辞。";
    texts[2] = "这些事就拜托你了。";
    texts[3] = "前面就是妖兵的营地了。";
    texts[4] = "来得正好，让你尝尝厉害！";
    texts[5] = "妖兵已退，快回城复命吧。";
    texts[300] = "按方向键移动，按5键攻击，按7键使用特殊技，按9键使用无双。按左软键打开菜单。";
    texts[301] = "天下大乱，妖魔横行。一位少年离开家乡，踏上了除魔之路。";
  }

  public static String[] enchantNames = {
    "力量", "坚固", "迅捷", "吸血", "生命", "气力", "会心", "回避", "夺气", "青龙", "白虎", "朱雀", "玄武"
  };
  public static String[] enchantDescriptions = {
    "攻击+", "防御+", "速度+", "吸血+", "生命+", "气力+", "会心+", "回避+", "攻击时回复气力",
    "无双技1级", "无双技1级", "无双技1级", "无双技1级"
  };
  public static String[] enchantLevelNames = {"1级", "2级", "3级", "4级", "5级"};
  public static String[] levelNames = {"一级", "二级", "三级", "四级", "五级"};
  // Spells 9 to 12, at id - 9.
  public static String[] effectLabels = {"青龙1级", "白虎1级", "朱雀1级", "玄武1级"};
  public static String[] stoneNames = {"一品", "二品", "三品", "四品", "五品"};

  // Titles, by PlayerData.titleFlags index.
  public static String[] skillNames = {
    "初出茅庐", "小有名气", "江湖好手", "一方豪杰", "名震天下", "百战之士", "千人斩", "万人敌", "神兵在手",
    "富甲一方", "修炼有成", "除妖师", "降魔师", "救世主", "不死之身", "疾风", "传说"
  };
  public static String[] lockedTitles = {
    "达到5级获得", "达到10级获得", "达到20级获得", "达到30级获得", "达到50级获得", "击败100个敌人获得",
    "击败1000个敌人获得", "击败10000个敌人获得", "获得神兵获得", "银两达到200000获得", "天赋达到50获得",
    "完成10个任务获得", "完成20个任务获得", "完成所有主线获得", "无伤过关获得", "快速过关获得", "全部称号获得"
  };
  public static String[] titleDescriptions = {
    "攻击+1", "攻击+2", "攻击+3", "攻击+5", "攻击+8", "防御+1", "防御+2", "防御+3", "攻击+5", "银两加成",
    "气力+10", "防御+5", "攻击+10", "全属性+5", "生命+50", "速度+2", "全属性+10"
  };
  public static String[] achievements = {
    "获得称号:初出茅庐", "获得称号:小有名气", "获得称号:江湖好手", "获得称号:一方豪杰", "获得称号:名震天下",
    "获得称号:百战之士", "获得称号:千人斩", "获得称号:万人敌", "获得称号:神兵在手", "获得称号:富甲一方",
    "获得称号:修炼有成", "获得称号:除妖师", "获得称号:降魔师", "获得称号:救世主", "获得称号:不死之身",
    "获得称号:疾风", "获得称号:传说"
  };

  // Stage s is named at s - 1; areaLevels is the suggested level of stage s.
  public static String[] areaNames = {"青石岭", "黑风寨", "古墓", "妖林", "魔城"};
  public static int[] areaLevels = {1, 1, 8, 16, 24, 32};

  public static String[] equipNames = {"武器", "防具", "饰品", "道具", "仙石", "卸下", "装备"};
  // Ids 46 to 48, at id - 46.
  public static String[] extraNames = {"银两礼包", "激活正版", "论坛兑换"};
  // Talents.
  public static String[] unlockNames = {"刚猛", "坚韧", "灵动", "聚气", "回春", "奋战"};

  public static String[] exitTexts = {
    "确定要重新开始吗", "正在退出游戏", "确定要返回主菜单吗", "确定要退出吗", "退出游戏"
  };
  public static String[] parts = {"连击", "次"};
  public static String[] hints = {
    "按方向键移动", "按5键攻击", "连续按5键连击", "敌人倒地时不会受伤", "拾取物品可以恢复", "按左软键打开菜单",
    "在菜单中可以使用物品", "打倒敌人获得经验", "升级可以提升能力", "靠近人物按5键对话", "完成任务获得奖励",
    "仙石可以强化武器", "附魔师可以附魔", "气力满时可以使用特殊技", "请按7键使用特殊技", "特殊技消耗气力",
    "无双技威力巨大", "无双技需要附魔", "请按9键使用无双技"
  };
  public static String[] tips = {"多强化武器可以轻松过关", "完成任务可以获得大量经验", "附魔可以提升武器能力"};
  public static String[] messages = {"获得新的物品", "任务已更新", "激活成功"};
  // Scenes for level event -9 (EffectPlayer.play), by the event's value.
  public static int[] scripts = {3, 5, 6, 11, 33};

  public static String[] menuOptions = {"", "", "", "", "", "", "继续游戏", "返回主菜单"};
  public static String[] resultTitles = {
    "青石岭通关", "黑风寨通关", "古墓通关", "妖林通关", "魔城通关", "天关通关", "封魔通关", "终战通关",
    "试炼结束", "全部通关"
  };
  public static String[] resultLabels = {"用时", "击败敌人", "最高连击"};
  public static String[] legendLabels = {"生命", "气力", "经验"};
  public static String[] summaryLabels = {"结算", "评价", "奖励经验", "奖励银两"};
  public static String[] statLabels = {"用时", "连击", "受伤"};
  public static byte[] menuIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
  // The shop's item groups; the last (ids 46 to 48) can be dropped.
  public static String[] shopTabs = {"药品", "道具", "仙石", "商城"};
  // Unit names by Sprite.nameIndex; the last four are the boss names.
  public static String[] titles = {"山贼", "野狼", "妖兵", "鬼火", "黑风寨主", "古墓尸王", "妖林树妖", "魔城魔君"};

  // The title's option labels, by option id (GameCanvas.mainMenuOptions).
  public static String[] menuLabels = {
    "新游戏", "继续游戏", "挑战模式", "游戏帮助", "退出游戏", "更多游戏", "声音设置", "游戏大厅", "商城", "排行榜", "关于"
  };
  public static String[] menuTitles = {"强化武器", "声音设置", "升级铁匠铺", "离开"};
  // The blacksmith's, the enchanter's and the merchant's menus.
  public static String[] menuItems = {"强化武器", "武器打孔", "升级铁匠铺", "离开"};
  public static String[] optionNames = {"附魔", "合成仙石", "升级附魔", "离开"};
  public static String[] frameTexts = {"购买", "出售"};
  public static String[] menuNames = {"附魔", "卸下附魔", "离开"};
  public static String[] subMenuNames = {"强化"};
  public static String[] headerNames = {"附魔需要消费银两："};
  public static String[] menuTexts = {"状态"};
  public static String[] gameMenuItems = {"返回游戏", "人物", "声音设置", "游戏帮助", "退出游戏"};
  // The lines of the system page (screen 11) and the options of the pause page (screen 12).
  public static String[] systemMenuItems = {"游戏版本1.0", "按2、8键选择", "按4、6键换页", "按右软键返回", "祝您游戏愉快"};
  public static String[] pauseMenuItems = {"保存游戏", "声音设置", "游戏帮助", "返回游戏", "退出游戏"};
  public static String[] smithyItems = {"强化武器", "武器打孔", "升级铁匠铺", "离开"};
  public static String[] shopItems = {"购买", "出售", "离开"};
  public static String[] magicItems = {"附魔", "合成仙石", "升级附魔", "离开"};
  public static String[] smithyTips = {"消耗银两提升武器攻击", "为武器开启法术孔", "提升铁匠铺等级", "离开铁匠铺"};
  public static String[] magicTips = {"为武器附加法术", "合成高级仙石", "提升附魔等级", "离开附魔师"};
  public static String[] savingTexts = {"正在保存..."};
  public static String[] synthesisTexts = {"用", "仙石合成", "请选择数量"};
}
